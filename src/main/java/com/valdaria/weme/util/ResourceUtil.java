package com.valdaria.weme.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaria.weme.WmLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * 어플리케이션에서 사용되는 리소스를 관리하는 유틸리티 클래스.
 */
public final class ResourceUtil {
    private static final String TAG = "ResourceUtil"; //$NON-NLS-1$

    /**
     * 문자열을 얻어낸다.
     * 
     * @param context Activity
     * @param resId String Resource 의 ID
     * @return 해당 resId 에 등록된 문자열, resId 가 0 인 경우 그냥 빈 문자열. resId 는 R.string.string_id 등으로 지정.
     */
    public static String getString(Context context, int resId) {
        String str = ""; //$NON-NLS-1$

        try {
            // An id of 0 means "not found" from getResourceId and yields an empty string rather
            // than an exception.
            str = resId != 0 ? context.getString(resId) : ""; //$NON-NLS-1$
        } catch (Resources.NotFoundException e) {
            WmLog.e(TAG, e.toString(), e);
            // An id that exists but cannot be resolved returns this placeholder text instead of
            // throwing.
            str = "Not Defined String"; //$NON-NLS-1$
        }

        return str;
    }

    /**
     * 문자열을 얻어낸다.
     * 
     * @param context Activity
     * @param resName String Resource Name
     * @return 해당 resId 에 등록된 문자열, resId 가 0 인 경우 그냥 빈 문자열. resId 는 R.string.string_id 등으로 지정.
     */
    public static String getString(Context context, String resName) {
        int resId = getResourceId(context, resName, "string"); //$NON-NLS-1$

        return getString(context, resId);
    }

    /**
     * 포맷팅된 문자열을 얻어낸다.
     * 
     * @param context Activity
     * @param resName Resource Name
     * @param obj 문자열
     * @return 해당 resId 에 등록된 포맷Format 문자열과 오브젝트
     */
    public static String getString(Context context, String resName, Object... obj) {
        int resId = getResourceId(context, resName, "string"); //$NON-NLS-1$
        String str = ""; //$NON-NLS-1$

        // A missing name returns an empty string and the format arguments are not applied.
        if (resId == 0) {
            str = ""; //$NON-NLS-1$
        } else {
            try {
                str = context.getString(resId, obj);
            } catch (Resources.NotFoundException e) {
                WmLog.e(TAG, e.toString(), e);
                str = "Not Defined String"; //$NON-NLS-1$
            }
        }

        return str;
    }

    /**
     * Drawable 의 Id 를 얻어낸다.
     * 
     * @param context Activity
     * @param resName Resource Name
     * @return Drawable 의 Id. 유효하지 않으면 0
     */
    public static int getDrawableId(Context context, String resName) {
        return getResourceId(context, resName, "drawable"); //$NON-NLS-1$
    }

    /**
     * Layout 을 만들어 낸다.
     * 
     * @param context Context
     * @param resName Resource Name
     * @return Resource 에 지정된 Resource Id에 대한 View 객체
     */
    public static View getLayout(Context context, String resName) {
        View layout = null;
        int resId = getResourceId(context, resName, "layout"); //$NON-NLS-1$
        if (resId != 0) {
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflating with a null root means the layout parameters of the layout's root
                // element are not applied.
                layout = inflater.inflate(resId, null);
            } catch (InflateException e) {
                WmLog.e(TAG, e.toString(), e);
            }
        }
        return layout;
    }

    /**
     * Layout 을 만들어 낸다.
     * 
     * @param context Context
     * @param resName Resource Name
     * @return Resource 에 지정된 Resource Id에 대한 View 객체
     */
    public static View getLayout(Context context, String resName, ViewGroup root, boolean attachTo) {
        View layout = null;
        int resId = getResourceId(context, resName, "layout"); //$NON-NLS-1$
        if (resId != 0) {
            try {
                LayoutInflater inflater = LayoutInflater.from(context);
                layout = inflater.inflate(resId, root, attachTo);
            } catch (InflateException e) {
                WmLog.e(TAG, e.toString(), e);
            }
        }
        return layout;
    }

    /**
     * Color 을 만들어 낸다.
     * 
     * @param context Context
     * @param resName Color Resource Name
     * @return Resource 에 지정된 Resource Id에 대한 Color 객체
     */
    public static int getColor(Context context, String resName) {
        // -1 is also the value of opaque white, so a missing color cannot be told apart from
        // white.
        int color = -1;
        int resId = getResourceId(context, resName, "color"); //$NON-NLS-1$
        if (resId != 0) {
            try {
                color = context.getResources().getColor(resId);
            } catch (Resources.NotFoundException e) {
                WmLog.e(TAG, e.toString(), e);
            }
        }
        return color;
    }

    /**
     * Drawable Resource 를 객체로 만들어 얻어낸다.
     * 
     * @param context Context
     * @param resName Drawable Resource Name
     * @return Resource 에 지정된 Drawable 객체
     */
    public static Drawable getDrawable(Context context, String resName) {
        Drawable drawable = null;
        int resId = getResourceId(context, resName, "drawable"); //$NON-NLS-1$
        if (resId != 0) {
            try {
                drawable = context.getResources().getDrawable(resId);
            } catch (Resources.NotFoundException e) {
                WmLog.e(TAG, e.toString(), e);
            }
        }
        return drawable;
    }

    /**
     * XML Resource 로부터 Parser를 얻어낸다.
     * 
     * @param context Context
     * @param resName XML Resource Name
     * @return 파싱된 XML 객체
     */
    public static XmlResourceParser getXml(Context context, String resName) {
        XmlResourceParser xml = null;
        int resId = getResourceId(context, resName, "xml"); //$NON-NLS-1$
        if (resId != 0) {
            try {
                xml = context.getResources().getXml(resId);
            } catch (Resources.NotFoundException e) {
                WmLog.e(TAG, e.toString(), e);
            }
        }
        return xml;
    }

    public static InputStream openAsset(Context context, String filename) {
        InputStream stream = null;
        // A null context or a missing asset returns null; the caller owns and must close the
        // stream.
        if (context != null) {
            try {
                stream = context.getAssets().open(filename);
            } catch (IOException e) {
                WmLog.e(TAG, e.toString(), e);
            }
        }
        return stream;
    }

    /**
     * Resource Type에 맞는 ResourceId를 얻어온다.
     * 
     * @param context
     * @param resName
     * @param resType
     * @return Id값을 반환한다. 없으면 0 반환
     */
    public static int getResourceId(Context context, String resName, String resType) {
        int resId = 0;

        // A null context or an empty name or type returns 0, the same value as a resource that
        // does not exist.
        if ((context != null) && !TextUtils.isEmpty(resName) && (!TextUtils.isEmpty(resType))) {
            // Resources are looked up by name in the app's own package, so they must ship in the
            // host app.
            resId = context.getResources().getIdentifier(resName, resType, context.getPackageName());
        }

        return resId;
    }

}
