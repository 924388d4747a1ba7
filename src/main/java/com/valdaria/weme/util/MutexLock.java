package com.valdaria.weme.util;

import com.valdaria.weme.WmLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 일반적인 {@link Object} 의 wait/notice 를 담당하는 클래스.
 * 하나의 {@link Object} 에 대해 MutexLock 이 여러 개 연결될 수 있다.
 * 각 MutexLock 이 서로 다른 인스턴스라면 내부적으로 가진 {@link Object} 가 각각 다르므로 독립적으로 처리되겠지만,
 * 각 MutexLock 이 모두 동일한 {@link Object} 를 가진다면, 하나의 공유 객체에 대해 여러 개의 Lock 이
 * 연결되는 효과를 갖게 되어 하나의 MutexLock 에 대한 notice(unlock) 은 해당 Object 를 공유하는
 * 다른 MutexLock 을 위한 동기화를 깨어버리는 효과를 가져오게 된다.
 */
public class MutexLock {
    /**
     * Gives each instance a distinct log tag, for example "MutexLock#0", "MutexLock#1".
     */
    private static final AtomicInteger LOCK_ID = new AtomicInteger();
    private final String TAG;

    private final Object lock;
    private boolean lockFlag;

    private Map<String, Object> dataMap = new HashMap<String, Object>();

    /**
     * Every lock starts locked; once unlocked it never re-locks, so each instance is single-use.
     */
    private MutexLock(Object obj) {
        TAG = "MutexLock#" + LOCK_ID.getAndIncrement(); //$NON-NLS-1$
        lock = obj;
        lockFlag = true;
    }

    /**
     * MutexLock 을 생성한다.
     * 
     * @return 생성된 MutexLock
     */
    public static MutexLock createLock() {
        // A fresh private monitor object keeps this lock independent of every other lock.
        return new MutexLock(new Object[0]);
    }

    /**
     * 생성자에서 지정한 {@link Object} 와 함께 MutexLock 을 생성한다.
     * 
     * @param obj MutexLock 이 사용할 도메인 {@link Object}
     * @return 생성된 MutexLock
     */
    public static MutexLock createLock(Object obj) {
        return new MutexLock(obj);
    }

    /**
     * 무한 대기한다.
     */
    public void lock() {
        // Long.MAX_VALUE milliseconds makes the wait effectively unbounded.
        lock(Long.MAX_VALUE);
    }

    /**
     * msec 만큼 대기한다.
     * 
     * @param msec 대기 시간(msec)
     */
    public void lock(long msec) {
        WmLog.d(TAG, "lock IN: " + msec); //$NON-NLS-1$
        synchronized (lock) {
            // Checking the flag under the monitor means an unlock that already happened makes this
            // return at once instead of waiting for a notify that will not come.
            if (lockFlag) {
                try {
                    // wait can also return on timeout, interrupt or spurious wakeup without an
                    // unlock; callers should check isLock() afterwards.
                    lock.wait(msec);
                } catch (InterruptedException e) {
                    WmLog.e(TAG, e.toString(), e);
                }
            } else {
                WmLog.w(TAG, "Lock is aleardy unlocked"); //$NON-NLS-1$
            }
        }
        WmLog.d(TAG, "lock OUT: " + msec); //$NON-NLS-1$
    }

    /**
     * mutex 에 대해 unlock 을 호출한다.
     */
    public void unlock() {
        WmLog.d(TAG, "unlock IN"); //$NON-NLS-1$
        synchronized (lock) {
            if (lockFlag) {
                lockFlag = false;
                // notifyAll wakes every thread waiting on the shared object, including waiters of
                // other MutexLocks built on the same object.
                lock.notifyAll();
            } else {
                WmLog.w(TAG, "Lock is aleardy unlocked"); //$NON-NLS-1$
            }
        }
        WmLog.d(TAG, "unlock OUT"); //$NON-NLS-1$
    }

    /**
     * 현재 synchronize 중인지 확인한다.
     * 
     * @return 동작중인 경우 <code>true</code>
     */
    public boolean isLock() {
        boolean isLock = false;
        synchronized (lock) {
            isLock = lockFlag;
        }
        return isLock;
    }

    /**
     * 해당 MutexLock 에 대한 동기화가 종료된 이후 검사에 사용되기 위한 데이터 객체를 저장한다.
     * 
     * @param key 저장 시 사용할 key
     * @param object 데이터 객체
     */
    public void setData(String key, Object object) {
        WmLog.d(TAG, "setData: " + key + " = " + object); //$NON-NLS-1$//$NON-NLS-2$
        // Data is guarded by the same monitor so values set before unlock are visible to the woken
        // thread.
        synchronized (lock) {
            dataMap.put(key, object);
        }
    }

    /**
     * 동기화가 종료된 이후 검사를 위해 저장된 데이터 객체를 꺼낸다.
     * 
     * @param key 저장 시 사용한 key
     * @return 데이터 객체
     */
    public Object getData(String key) {
        Object object = null;

        synchronized (lock) {
            object = dataMap.get(key);
            WmLog.d(TAG, "getData: " + key + " = " + object); //$NON-NLS-1$//$NON-NLS-2$
        }

        return object;
    }
}
