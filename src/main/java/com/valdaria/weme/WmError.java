package com.valdaria.weme;

/**
 * WmErrorCode 값을 처리하기 위한 클래스이다. v.SDK 에서 메서드 호출이 완료된 후 반환되는 결과값으로 전달되는 객체이며,
 * 메서드의 호출이 성공된 경우 반환되는 WmErrorCode는 success를 포함하고 있다.
 * 추가적으로 WmError 객체는 에러 코드, 에러 설명, 상세 정보를 포함하고 있다.
 * 결과가 반환될 때는 WmCore 등의 기능별 도메인 정보를 포함하고 있다.
 */
public final class WmError {

	/**
	 * Constants are read statically even though this class is a non-static inner class. 0 is
	 * success and -1 is unknown; 0x1000xxxx codes are common errors and 0x2000xxxx are promotion
	 * errors. 0x10000010 is unassigned.
	 */
	public class WmErrorCode {
		public static final int WM_ERR_UNKNOWN = -1;

		public static final int WM_ERR_SUCCESS = 0x0000;
		public static final int WM_ERR_AUTH_FAILURE = 0x10000001;
		public static final int WM_ERR_INVALID_PARAMETER = 0x10000002;
		public static final int WM_ERR_NOT_SUPPORTED = 0x10000003;
		public static final int WM_ERR_NETWORK_FAILURE = 0x10000004;
		public static final int WM_ERR_TIMEOUT = 0x10000005;
		public static final int WM_ERR_CONNECTION_FAILURE = 0x10000006;
		public static final int WM_ERR_PARSING_FAILURE = 0x10000007;
		public static final int WM_ERR_INVALID_VERSION = 0x10000008;
		public static final int WM_ERR_UNDER_MAINTENANCE = 0x10000009;
		public static final int WM_ERR_USER_CANCELED = 0x1000000A;
		public static final int WM_ERR_SERVICE_CLOSED = 0x1000000B;
		public static final int WM_ERR_IO_ERROR = 0x1000000C;
		public static final int WM_ERR_INVALID_SERVER_RESPONSE = 0x1000000D;
		public static final int WM_ERR_NOT_INITIALIZED = 0x1000000E;
		public static final int WM_ERR_OPERATION_IN_PROGRESS = 0x1000000F;
		public static final int WM_ERR_RESTRICTED_PLAYER = 0x10000011;
		
		public static final int WM_ERR_INVALID_PROMOTION = 0x20000001;
		public static final int WM_ERR_NOT_VALID_PROMOTION = 0x20000002;
	}

	private final String domain;

	private final int code;
	private final String description;
	private final Object detail;

	private WmError(String domain, int code, String description, Object detail) {
		this.domain = domain;
		this.code = code;
		this.description = description;
		this.detail = detail;
	}

	/**
	 * 성공 WmError 객체 생성 
	 * @param domain 에러를 발생하는 구분을 표시한다.
	 * @return WmError
	 */
	public static WmError getSuccessResult(String domain) {
		// Success results carry no description or detail.
		return new WmError(domain, WmErrorCode.WM_ERR_SUCCESS, null, null);
	}

	/**
	 * 해당하는 WmError 객체 생성
	 * @param domain 에러를 발생하는 구분을 표시한다.
	 * @param code  에러 코드 등록
	 * @return WmError
	 */
	public static WmError getResult(String domain, int code) {
		return new WmError(domain, code, null, null);
	}
	
	/**
	 * 해당하는 WmError 객체 생성
	 * @param domain 에러를 발생하는 구분을 표시한다.
	 * @param code  에러 코드 등록
	 * @param description 에러의 상세 설명
	 * @return WmError
	 */
	public static WmError getResult(String domain, int code, String description) {
		return new WmError(domain, code, description, null);
	}
	
	/**
	 * 해당하는 WmError 객체 생성
	 * @param domain 에러를 발생하는 구분을 표시한다.
	 * @param code  에러 코드 등록
	 * @param detail 에러의 세부 정보(사용자 제한의 경우 WmRestrictionInfo 객체를 넣어준다)
	 * @return WmError
	 */
	public static WmError getResult(String domain, int code, Object detail) {
		// A String argument binds to the description overload instead, because String is the more
		// specific type. Pass a non-String object to set detail.
		return new WmError(domain, code, null, detail);
	}
	
	/**
	 * 해당하는 WmError 객체 생성
	 * @param domain 에러를 발생하는 구분을 표시한다.
	 * @param code  에러 코드 등록
	 * @param description 에러의 상세 설명
	 * @param detail 에러의 세부 정보(사용자 제한의 경우 WmRestrictionInfo 객체를 넣어준다)
	 * @return WmError
	 */
	public static WmError getResult(String domain, int code, String description, Object detail) {
		return new WmError(domain, code, description, detail);
	}

	/**
	 * 해당 에러 코드를 반환
	 * @return 에러 코드
	 */
	public int getCode() {
		return code;
	}
	
	/**
	 * 해당 에러 도메인 반환
	 * @return 에러 도메인
	 */
	public String getDomain() {
		return domain;
	}

	/**
	 * 에러 설명 반환
	 * @return 설명
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 에러의 세부 정보 반환. 사용자 제한의 경우 WmRestrictionInfo 반환
	 * @return 세부 정보
	 */
	public Object getDetail() {
		return detail;
	}

	/**
	 * 성공 여부를 반환 
	 * @return true - 성공, false - 실패 
	 */
	public boolean isSuccess() {
		// Success depends only on the code; domain, description and detail are ignored.
		return (code == WmErrorCode.WM_ERR_SUCCESS);
	}
	
	@Override
	public String toString() {
		// The code is printed in unpadded hex, so WM_ERR_TIMEOUT prints as 0x10000005 and
		// WM_ERR_UNKNOWN as 0xffffffff.
		return "[domain=" + domain + ",code=0x" + Integer.toHexString(code) +  ",desc=" + description  + ",detail=" + detail +  "]";
	}
}
