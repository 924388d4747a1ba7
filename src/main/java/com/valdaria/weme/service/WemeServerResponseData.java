/*
 * Turns a raw TonicResponseData from TonicService into the ResponseData handed to SDK callers. On
 * a successful reply it unwraps the "content" field of the JSON body as the payload. On a failed
 * reply it reads "code", "desc" and "content" from the body. It then maps the code through
 * convertResponseCodeToResultCode, which picks the mapping from the request URI.
 */
package com.valdaria.weme.service;

import com.valdaria.weme.WmError;
import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.WmLog;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.server.TonicResponseData;

import org.json.simple.JSONObject;

class WemeServerResponseData extends ResponseData {
	private static final String TAG = "WemeServerResponseData";

	/**
	 * When the reply failed and carries no response object, the original tonicResponse is returned
	 * unchanged.
	 */
	static ResponseData getResponseData(TonicResponseData tonicResponse) {
		ResponseData response = tonicResponse;

		if(tonicResponse.getResult().isSuccess()) {
			JSONObject map;
			// A successful reply whose body is not a JSON object is passed through as it is.
			try {
				map = (JSONObject) tonicResponse.getResponse();
			} catch (ClassCastException cce) {
				WmLog.e(TAG, "response object may not be json object: " + cce);
				return response;
			}

			if(map != null) {
				// Only String, JSON object, Boolean or Number content becomes the payload; a
				// missing key or any other type, such as a JSON array, yields success with no
				// data.
				Object content = map.get("content");

				if (content instanceof String) {
					response = new ResponseData(WmError.getSuccessResult(TonicService.DOMAIN), content);

				} else if (content instanceof JSONObject) {
					response = new ResponseData(WmError.getSuccessResult(TonicService.DOMAIN), content);

				} else if (content instanceof Boolean) {
					response = new ResponseData(WmError.getSuccessResult(TonicService.DOMAIN), content);

				} else if (content instanceof Number) {
					response = new ResponseData(WmError.getSuccessResult(TonicService.DOMAIN), content);

				} else {
					response = new ResponseData(WmError.getSuccessResult(TonicService.DOMAIN));
				}

			} else {
				// A successful reply with no body is turned into an invalid-server-response error
				// carrying the raw response.
				WmLog.e(TAG, "Invalid Tonic Response Body: "+tonicResponse.getResponse());
				response = new ResponseData(WmError.getResult(TonicService.DOMAIN, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE, tonicResponse.getResponse()), null);
			}

		} else {
			
			if( tonicResponse.getResponse() instanceof JSONObject ){

				JSONObject map = (JSONObject) tonicResponse.getResponse();
				if(map != null) {
					// A body without a numeric "code" falls back to the reply's own code.
					int errCode = map.get("code") instanceof Number ? ((Number) map.get("code")).intValue() : tonicResponse.getResult().getCode();
					String errDesc = (String) map.get("desc");

					JSONObject content = null;
					// A "content" value that is not a JSON object fails the cast, is logged, and
					// leaves content null.
					try {
						content = (JSONObject) map.get("content");
					} catch (Exception e) {
						WmLog.e(TAG, "error content", e);
					}

					String requestUri = tonicResponse.getRequestUri();
					// For example, a body {"code":401} on a checkauth URI gives
					// WM_ERR_AUTH_FAILURE.
					int wmErrCode = convertResponseCodeToResultCode(requestUri, errCode);

					response = new ResponseData(WmError.getResult(TonicService.DOMAIN, wmErrCode, errDesc, content), content);

				} else {
					response = new ResponseData(WmError.getResult(TonicService.DOMAIN, WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE, tonicResponse.getResult().getCode()));
				}
			
			}else{

				// A body that is not JSON keeps the reply's own code and passes the raw body as
				// the error detail.
				if( tonicResponse.getResponse() != null ){
		
					String requestUri = tonicResponse.getRequestUri();
					int errCode = tonicResponse.getResult().getCode();
					int wmErrCode = convertResponseCodeToResultCode(requestUri, errCode);
										
					response = new ResponseData(WmError.getResult(TonicService.DOMAIN, wmErrCode, tonicResponse.getResponse() ));				
				}
				
			}
		}

		return response;
	}

	// maps a server response code to a WmError result code
	private static int convertResponseCodeToResultCode(String requestUri, int responseCode) {
		int code = WmErrorCode.WM_ERR_INVALID_PARAMETER;

		if (requestUri.contains("checkauth")) {
			switch (responseCode) {
			case 401:
				code = WmErrorCode.WM_ERR_AUTH_FAILURE;
				break;
			case 403:
				code = WmErrorCode.WM_ERR_RESTRICTED_PLAYER;
				break;
			case 400:
				break;
			default:
				code = WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE;
			}

		} else if (requestUri.startsWith("push://")) {
			switch(responseCode) {
			case 400:
				break;
			default:
				code = WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE;
			}

		} else {
			code = WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE;
		}

		return code;
	}

	public WemeServerResponseData(WmError result) {
		super(result);
	}
}
