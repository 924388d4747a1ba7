/*
 * Checks, under Robolectric, how WemeServerResponseData.getResponseData maps a Tonic reply whose
 * header reports code 503 with status Error and whose body holds only a desc.
 */
package com.valdaria.weme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.valdaria.weme.WmError.WmErrorCode;
import com.valdaria.weme.common.ResponseData;
import com.valdaria.weme.server.TonicResponseData;

/** A failed Tonic reply becomes an error result, also when its body carries no code. */
@RunWith(RobolectricTestRunner.class)
public class WemeServerResponseDataTest {

	@Test
	public void aFailedReplyWithoutACodeIsAnError() {
		TonicResponseData reply = TonicResponseData.getTonicResponseData("[\"push://1.0/flags\", {\"code\": 503, \"status\": \"Error\"}, {\"desc\": \"busy\"}]");
		ResponseData response = WemeServerResponseData.getResponseData(reply);
		assertFalse(response.getResult().isSuccess());
		// The body has no code, so the expected result code is WM_ERR_INVALID_SERVER_RESPONSE
		// rather than the header's 503, while the body's desc becomes the description.
		assertEquals(WmErrorCode.WM_ERR_INVALID_SERVER_RESPONSE, response.getResult().getCode());
		assertEquals("busy", response.getResult().getDescription());
	}
}
