/*
 * Connects the game activity to the Facebook Android SDK and to the WmCore account service. Most
 * public methods start an asynchronous SDK or WmCore call and send the outcome back through a
 * static AtlanStory native method, as a boolean, an int code or a JSON string. All methods share
 * two things: the activity stored by createSession and the SDK's process-wide active Session.
 * Because of that, createSession has to run before any other method. A login runs facebookLogin,
 * then facebookLoginWithAllowLoginUI, then facebookRequestME, which logs in to WmCore with the
 * Facebook token. Friend lists, permission checks and app requests use the session opened by that
 * chain.
 */
package com.lx.HeroesOfAtlan.facebook;

import android.os.Bundle;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.lx.HeroesOfAtlan.AtlanStory;
import com.lx.HeroesOfAtlan.LogUtil;
import com.valdaria.weme.WmAuthData;
import com.valdaria.weme.WmCore;
import com.valdaria.weme.WmDeviceAuth;
import com.valdaria.weme.WmError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager {
	/**
	 * Activity passed to the SDK for sessions, dialogs, permission prompts and app events. Only
	 * createSession sets it, and it stays null until then.
	 */
	private static AtlanStory m_AtlanStoryActivity = null;
	/**
	 * Kept in a field so each branch of the callback can unregister this same instance from the
	 * active session once it has reported.
	 */
	static Session.StatusCallback facebookAccessTokenCheckCallback = null;
	private static String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Kept for the same reason as the check callback. It is replaced on each login attempt, so
	 * only the latest attempt's callback can be removed.
	 */
	private static Session.StatusCallback facebookLoginWithAllowLoginUICallback = null;
	
    /**
     * Builds a new Session for APP_ID and makes it the active one, replacing whatever session was
     * active before. The session is not opened here; the callers open it.
     */
    public static void createSession(AtlanStory atlanStoryActivity) {
		m_AtlanStoryActivity = atlanStoryActivity;
		Session session = new Session.Builder(atlanStoryActivity).setApplicationId(APP_ID)
				.build();
		Session.setActiveSession(session);
	}
	
	/**
	 * Checks whether the token held by the freshly built session still works. The result is sent
	 * as a boolean, and a false result can come from four places: an empty token, a session
	 * exception, a session that ends up in any state other than OPENED, or a failed oauth request.
	 */
	public static void facebookAccessTokenCheck() {
		LogUtil.LOG("facebookAccessTokenCheck");
		
		createSession(m_AtlanStoryActivity);
		
		final String strAccessToken = Session.getActiveSession().getAccessToken();
		LogUtil.LOG("facebookAccessTokenCheck - access token received");
		
		// An empty token ends the check at once. The method logs out and reports false without
		// making any network call.
		if(strAccessToken.equals("")) {
			LogUtil.LOG("facebookAccessTokenCheck - access token is null");
			facebookLogout();
			AtlanStory.nativeRecvFacebookAccessTokenCheck(false);
		} else {
			
			// Each branch of the callback removes it before reporting, so a later state change on
			// the same session does not report a second time.
			facebookAccessTokenCheckCallback = new Session.StatusCallback() {
	
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					
					if (exception != null) {
						LogUtil.LOG("facebookAccessTokenCheck - openActiveSession exception =" + exception);
						Session.getActiveSession().removeCallback(facebookAccessTokenCheckCallback);
						AtlanStory.nativeRecvFacebookAccessTokenCheck(false);
						
					} else if (SessionState.OPENED == state) {
						LogUtil.LOG("facebookAccessTokenCheck - session opened");
						
						// The stored token is validated with a GET on the oauth path, with the
						// token as a parameter. The result depends only on whether the response
						// carries an error; the response body is not read.
						Bundle params = new Bundle();
						params.putString("access_token", strAccessToken);
						Request newMeRequest = new Request(Session.getActiveSession(), "oauth", params, HttpMethod.GET,
								new Request.Callback() {
									@Override
									public void onCompleted(Response response) {
										LogUtil.LOG("facebookAccessTokenCheck - Response : " + response);
										if(response.getError() == null) {
											LogUtil.LOG("facebookAccessTokenCheck - Request error null");
											Session.getActiveSession().removeCallback(facebookAccessTokenCheckCallback);
											AtlanStory.nativeRecvFacebookAccessTokenCheck(true);
										} else {
											LogUtil.LOG("facebookAccessTokenCheck - Request error = " + response.getError().getException());
											Session.getActiveSession().removeCallback(facebookAccessTokenCheckCallback);
											AtlanStory.nativeRecvFacebookAccessTokenCheck(false);
										}
									}
								});
						// Blocks the thread running this status callback until onCompleted above
						// has reported.
						newMeRequest.executeAndWait();

					} else {
						LogUtil.LOG("facebookAccessTokenCheck - session not open");
						Session.getActiveSession().removeCallback(facebookAccessTokenCheckCallback);
						AtlanStory.nativeRecvFacebookAccessTokenCheck(false);
					}
				}
			};
	
			// Passing false for allowLoginUI means the session opens only from the token it
			// already has and never shows a login screen. The outcome arrives in the callback
			// above.
			Session.openActiveSession(m_AtlanStoryActivity, false, facebookAccessTokenCheckCallback);
		}
	}
	
	/**
	 * If WmDeviceAuth reports a device login, the method logs out of WmCore first. The Facebook
	 * login continues only if that logout succeeds; a failed logout sends nResult 1 and ends the
	 * attempt.
	 */
	public static void facebookLogin() {
		LogUtil.LOG("facebookLogin");
		
		if(WmDeviceAuth.isDeviceLogin()) {
			WmCore.getInstance().logout(new WmCore.WmLogoutCallback() {
				
				@Override
				public void onLogout(WmError result) {
					if (result.isSuccess()) {
						LogUtil.LOG("facebookLogin - facebook weme logout success");
						facebookLoginWithAllowLoginUI();
					} else {
						try {
							LogUtil.LOG("facebookLogin - weme logout fail");
							JSONObject object = new JSONObject();
							object.put("nResult", 1);

							AtlanStory.nativeRecvLoginFacebookResult(object.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			facebookLoginWithAllowLoginUI();
		}
	}
	
	private static void facebookLoginWithAllowLoginUI() {
		LogUtil.LOG("facebookLoginWithAllowLoginUI");
		
		facebookLoginWithAllowLoginUICallback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				
				// Any exception ends the attempt: a user cancel sends nResult 6 and every other
				// exception sends nResult 2. Both cases reset ACTIVITY_STATE to 0.
				if (exception != null) {
					AtlanStory.ACTIVITY_STATE = 0;
					LogUtil.LOG("facebookLoginWithAllowLoginUI - facebook exception =" + exception);

					if(exception instanceof FacebookOperationCanceledException) {
						try {
							LogUtil.LOG("facebookLoginWithAllowLoginUI - facebook login user cancel");
							JSONObject object = new JSONObject();
							object.put("nResult", 6);

							Session.getActiveSession().removeCallback(facebookLoginWithAllowLoginUICallback);
							AtlanStory.nativeRecvLoginFacebookResult(object.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							LogUtil.LOG("facebookLoginWithAllowLoginUI -facebook login fail");
							JSONObject object = new JSONObject();
							object.put("nResult", 2);

							Session.getActiveSession().removeCallback(facebookLoginWithAllowLoginUICallback);
							AtlanStory.nativeRecvLoginFacebookResult(object.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				} else {
					// ACTIVITY_STATE is set to 5 for every non-error state change. It goes back to
					// 0 only when the session reaches OPENED.
					AtlanStory.ACTIVITY_STATE = 5;
					// OPENING and CLOSED only log. The callback stays registered and waits for a
					// later state.
					if (SessionState.OPENING == state) {
						LogUtil.LOG("facebookLoginWithAllowLoginUI - facebook login session opening");

					} else if (SessionState.CLOSED == state) {
						LogUtil.LOG("facebookLoginWithAllowLoginUI - facebook login session closed");

					} else if (SessionState.OPENED == state) {
						LogUtil.LOG("facebookLoginWithAllowLoginUI - facebook login success");

						AtlanStory.ACTIVITY_STATE = 0;
						Session.getActiveSession().removeCallback(facebookLoginWithAllowLoginUICallback);
						AppEventsLogger.activateApp(m_AtlanStoryActivity);
						// The login result is not sent here; facebookRequestME sends it after the
						// WmCore login.
						facebookRequestME();
					}
				}
			}
		};
		
		// With no active session, or one that is not OPENED, a new session is built and opened for
		// reading with the user_friends permission, which can show the login UI. An active session
		// that is already OPENED goes straight to the me request without any UI.
		if(Session.getActiveSession() == null) {
			LogUtil.LOG("facebookLoginWithAllowLoginUI - session not null");
			createSession(m_AtlanStoryActivity);
			Session.getActiveSession().openForRead(
					new Session.OpenRequest(m_AtlanStoryActivity)
					.setPermissions("user_friends")
					.setCallback(facebookLoginWithAllowLoginUICallback));
		} else {
			if(Session.getActiveSession().getState() == SessionState.OPENED) {
				LogUtil.LOG("facebookLoginWithAllowLoginUI - session opened");
				Session.getActiveSession().removeCallback(facebookLoginWithAllowLoginUICallback);
				AppEventsLogger.activateApp(m_AtlanStoryActivity);
				facebookRequestME();
			} else {
				LogUtil.LOG("facebookLoginWithAllowLoginUI - session not opend");
				createSession(m_AtlanStoryActivity);
				Session.getActiveSession()
				.openForRead(
						new Session.OpenRequest(m_AtlanStoryActivity)
								.setPermissions("user_friends")
								.setCallback(facebookLoginWithAllowLoginUICallback));
			}
		}
	}
	
	/**
	 * Fetches the Graph user, then logs in to WmCore with the session token and the user id. On
	 * success it sends nResult 0 with user_id, an empty profile_image_url, the token and its
	 * Base64 form. It sends nResult 4 if the WmCore login fails and nResult 3 if the Graph request
	 * itself fails.
	 */
	public static void facebookRequestME() {
		LogUtil.LOG("facebookRequestME");
		
		// fetch the user, then log in to weme with the facebook token
		Request meRequest = Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			
			@Override
			public void onCompleted(final GraphUser user, Response response) {
				if(response.getError() == null) {
					final WmAuthData wmAuthData;
					
					LogUtil.LOG("facebookRequestME - WmAuthData wmAuthData");
					wmAuthData = WmAuthData.createFacebookAuthData(Session.getActiveSession().getAccessToken(), user.getId());
					
					WmCore.getInstance().login(wmAuthData, new WmCore.WmLoginCallback() {
						
						@Override
						public void onLogin(WmError result) {
							if(result.isSuccess()) {
								try {
									LogUtil.LOG("facebookRequestME - weme login success");
									JSONObject object = new JSONObject();
									object.put("user_id", user.getId());
									object.put("profile_image_url", "");
									object.put("accessToken", Session.getActiveSession().getAccessToken());
									
									// Base64.DEFAULT wraps long output and ends it with a newline,
									// so base64AccessToken can contain line breaks that the raw
									// accessToken does not.
									String strFacebookAccessTokenBase64Encode = Base64.encodeToString(Session.getActiveSession().getAccessToken().getBytes(), Base64.DEFAULT);
									
									object.put("base64AccessToken", strFacebookAccessTokenBase64Encode);
									object.put("nResult", 0);

									AtlanStory.nativeRecvLoginFacebookResult(object.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								try {
									LogUtil.LOG("facebookRequestME - weme login fail");
									JSONObject object = new JSONObject();
									object.put("nResult", 4);

									AtlanStory.nativeRecvLoginFacebookResult(object.toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				} else {
					try {
						LogUtil.LOG("facebookRequestME - fail");
						JSONObject object = new JSONObject();
						object.put("nResult", 3);
						
						AtlanStory.nativeRecvLoginFacebookResult(object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	
		// Blocks the calling thread until the callback above has run. The WmCore login inside that
		// callback still completes later, in its own callback.
		Request.executeAndWait(meRequest);
	}
	
	/**
	 * Chains two Graph GET requests that share the same fields parameter. It asks for
	 * invitable_friends first, and only if that list parses does it request /me/friends. The two
	 * lists go back together as friend_list and appFriend_list in one JSON object. Any request
	 * error or parse failure sends an empty string instead, so the caller receives either both
	 * lists or neither.
	 */
	public static void facebookGetFriendList() {
		LogUtil.LOG("facebook getFriendList");
		
		final Bundle params = new Bundle();
		params.putString("fields", "id,name,picture");
		
		Request invitableFriendRequest = new Request(Session.getActiveSession(), "/me/invitable_friends", params, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						if(response.getError() == null) {
							LogUtil.LOG("facebook getFriendList - get invitable_friends list success");
							
							final JSONArray friendlist = new JSONArray();
							
							try {
								GraphObject go = response.getGraphObject();
								JSONObject jso = go.getInnerJSONObject();
								JSONArray arr = jso.getJSONArray("data");
								LogUtil.LOG("facebook getFriendList - friend list : " + arr);
								
								// Only the data array of this single response is read; any further
								// pages that the response may point to are not requested.
								for (int i = 0; i < arr.length(); i++) {
									JSONObject json_obj = arr.getJSONObject(i);

									String strID = json_obj.getString("id");
									String strName = json_obj.getString("name");
									// The picture URL is nested at picture.data.url. An entry
									// missing any of these keys throws JSONException, which drops
									// the whole result to an empty string.
									String urlString = json_obj.getJSONObject("picture").getJSONObject("data").getString("url");
									
									JSONObject object = new JSONObject();
									object.put("user_id", strID);
									object.put("nickname", strName);
									object.put("profile_image_url", urlString);
									
									friendlist.put(object);
								}
								
								// This request is started from inside the first callback, so
								// friendlist is already complete when the second callback builds
								// the combined object.
								Request appFriendRequest = new Request(Session.getActiveSession(), "/me/friends", params, HttpMethod.GET,
										new Request.Callback() {
											@Override
											public void onCompleted(Response response) {
												JSONArray appFriendList = new JSONArray();
												if (response.getError() == null) {
													LogUtil.LOG("facebook getFriendList - get friends list success");
													
													try {
														GraphObject go = response.getGraphObject();
														JSONObject jso = go.getInnerJSONObject();
														JSONArray arr = jso.getJSONArray("data");
														LogUtil.LOG("facebook getFriendList - app friend list : " + arr);

														for (int i = 0; i < arr.length(); i++) {
															JSONObject json_obj = arr.getJSONObject(i);

															String strID = json_obj.getString("id");
															String strName = json_obj.getString("name");
															String urlString = json_obj.getJSONObject("picture").getJSONObject("data").getString("url");
															
															JSONObject object = new JSONObject();
															object.put("user_id", strID);
															object.put("nickname", strName);
															object.put("profile_image_url", urlString);

															appFriendList.put(object);
														}

														JSONObject object = new JSONObject();
														object.put("friend_list", friendlist);
														object.put("appFriend_list", appFriendList);

														LogUtil.LOG("facebook getFriendList - onject : " + object);
														AtlanStory.nativeRecvFacebookGetFriendList(object.toString());
														
													} catch (JSONException e) {
														AtlanStory.nativeRecvFacebookGetFriendList("");
													}
													
												} else {
													AtlanStory.nativeRecvFacebookGetFriendList("");
												}
											}
										});

								appFriendRequest.executeAsync();
								
							} catch (JSONException e) {
								AtlanStory.nativeRecvFacebookGetFriendList("");
							}
							
						} else {
							AtlanStory.nativeRecvFacebookGetFriendList("");
						}
					}
				});

		invitableFriendRequest.executeAsync();
	}
	
	/**
	 * Asks WmCore to withdraw the account and passes success or failure on as a boolean.
	 */
	public static void wemeWithdraw() {
		LogUtil.LOG("wemeWithdraw");
		WmCore.getInstance().withdraw(new WmCore.WmWithdrawCallback() {
			
			@Override
			public void onWithdraw(WmError result) {
				if(result.isSuccess() ) {
					LogUtil.LOG("onWithdraw success");
					AtlanStory.nativeRecvWemeWithDraw(true);
				} else {
					LogUtil.LOG("onWithdraw fail");
					AtlanStory.nativeRecvWemeWithDraw(false);
				}
			}
		});
	}
	
	/**
	 * Logs in in two steps. WmDeviceAuth first produces auth data, and WmCore then logs in with
	 * it. After that, the deviceId and deviceSeq values from WmCore's current auth data are sent
	 * as devicekey and deviceseq. A failure at either step, or while building the JSON, sends an
	 * empty string.
	 */
	public static void deviceLogin() {
		LogUtil.LOG("deviceLogin");
		WmDeviceAuth.loginDevice(new WmDeviceAuth.WmDeviceLoginCallback() {
			
			@Override
			public void onLogin(WmError result, WmAuthData authData) {
				if(result.isSuccess()) {
					LogUtil.LOG("deviceLogin - facebook device login success");
					
					WmCore.getInstance().login(authData, new WmCore.WmLoginCallback() {
						
						@Override
						public void onLogin(WmError result) {
							if(result.isSuccess()) {
								LogUtil.LOG("deviceLogin - facebook weme device login success");
								try {
									WmAuthData wmAuthData = WmCore.getInstance().getAuthData();
									JSONObject object = new JSONObject();

									object.put("devicekey", wmAuthData.getAuthData("deviceId").toString());
									object.put("deviceseq", wmAuthData.getAuthData("deviceSeq").toString());
									
									AtlanStory.nativeRecvLoginDeviceResult(object.toString());
								} catch (JSONException e) {
									LogUtil.LOG("deviceLogin - facebook weme device login fail 1");
									AtlanStory.nativeRecvLoginDeviceResult("");
									e.printStackTrace();
								}
							} else {
								LogUtil.LOG("deviceLogin - facebook weme device login fail 2");
								AtlanStory.nativeRecvLoginDeviceResult("");
							}
						}
					});
					
				} else {
					LogUtil.LOG("deviceLogin - facebook weme device login fail 3");
					AtlanStory.nativeRecvLoginDeviceResult("");
				}
			}
		});
	}
	
	/**
	 * Reads the granted permissions through /me/permissions. If publish_actions is found, the
	 * method reports 0 at once. If it is not found, the method opens a prompt asking for it and
	 * sends no result itself. A JSONException while reading the list also sends no result.
	 */
	public static void facebookOpenGraphPermission() {
		LogUtil.LOG("facebookOpenGraphPermission");

		Request permissionsRequest = new Request(
			    Session.getActiveSession(), 
			    "/me/permissions",
			    null, 
			    HttpMethod.GET, 
			    new Request.Callback() {
			        public void onCompleted(Response response) {
			          GraphObject     go  = response.getGraphObject();
			          JSONObject      jso = go.getInnerJSONObject();
			          boolean publish_actions = false;
			          
			          LogUtil.LOG("facebookOpenGraphPermission - response object : " + jso);
			          
			          try {
			            // get "data" array
			            JSONArray    arr = (JSONArray) jso.get("data");

			            // check permissions
			            for (int i=0;i<arr.length();i++) {
			              JSONObject json_obj  = arr.getJSONObject(i);
			              String     strPermission = json_obj.getString("permission");
			              LogUtil.LOG("facebookOpenGraphPermission - strPermission : " + strPermission);

			              if (strPermission.equals("publish_actions")) {
			                publish_actions = true;
			                // The loop stops at the first entry named publish_actions; the
			                // remaining entries are not read.
			                break;
			              }
			            }

			            // publish_actions is already granted
			            if (publish_actions) {
			              LogUtil.LOG("facebookOpenGraphPermission - Facebook Permission Opened");
				          AtlanStory.ACTIVITY_STATE = 0;
				          AtlanStory.nativeRecvFacebookOpenGraphPermissionResult(0);

			            } else {
			              // ask for the publish_actions permission
			              LogUtil.LOG("facebookOpenGraphPermission - Facebook OpenGraph requestNewPublishPermissions");
			              // ACTIVITY_STATE goes to 5 before the permission prompt opens, mirroring
			              // the login flow; the granted branch above sets it back to 0.
			              AtlanStory.ACTIVITY_STATE = 5;
			              // The request code set here identifies the activity result produced by
			              // this permission prompt.
			              Session.getActiveSession().requestNewPublishPermissions(new Session.NewPermissionsRequest(m_AtlanStoryActivity, "publish_actions").setRequestCode(99999));
			            }

			          } catch (JSONException e) {
			            e.printStackTrace();
			          }
			
			        }
		});
		permissionsRequest.executeAsync();
	}

	/**
	 * idList is passed unchanged as the to parameter of an apprequests dialog. The send result is
	 * reported by the dialog's completion listener, not by this method.
	 */
	public static void facebookSendMessage(String idList, String message) {
		LogUtil.LOG("facebookSendMessage");
		
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("to", idList);

		showDialogWithoutNotificationBar("apprequests", params);
	}
	
	/**
	 * Clears the stored token and then removes the active session. After this, any later session
	 * call must first rebuild a session through createSession.
	 */
	public static void facebookLogout() {
		LogUtil.LOG("facebook logout");
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}
	
	/**
	 * Logs out of WmCore only; any Facebook session is left as it is. The result is passed on as a
	 * boolean.
	 */
	public static void	wemeLogout() {
		WmCore.getInstance().logout(new WmCore.WmLogoutCallback() {
			
			@Override
			public void onLogout(WmError result) {
				if(result.isSuccess()) {
					LogUtil.LOG("Weme Logout Success");
					AtlanStory.nativeRecvLogoutWemeResult(true);
				} else {
					LogUtil.LOG("Weme Logout Fail");
					AtlanStory.nativeRecvLogoutWemeResult(false);
				}
			}
		});
	}
	
	/**
	 * Builds a WebDialog for the given action on the active session and shows it full screen.
	 * Every error path, including a user cancel and any service error code, sends 1. Completing
	 * without an error sends 3 only if the result bundle holds a request value, and 1 otherwise.
	 */
	private static void showDialogWithoutNotificationBar(String action, Bundle params) {
		WebDialog dialog = (new WebDialog.Builder(m_AtlanStoryActivity,
				Session.getActiveSession(), action, params)).setOnCompleteListener(
				new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						LogUtil.LOG("onComplete error = " + error);
						if (error != null
								&& !(error instanceof FacebookOperationCanceledException)
								&& !(error instanceof FacebookServiceException)) {
							LogUtil.LOG("showDialogWithoutNotificationBar 1 facebook error = "
									+ error.getMessage());
							AtlanStory.nativeFacebookSendMessage(1);
						} else if (error instanceof FacebookOperationCanceledException) {

							LogUtil.LOG("showDialogWithoutNotificationBar 1 facebook error = FacebookOperationCanceledException");
							AtlanStory.nativeFacebookSendMessage(1);
														 
						} else if (error instanceof FacebookServiceException) {
							LogUtil.LOG("showDialogWithoutNotificationBar 1 facebook error = FacebookServiceException");
							if (((FacebookServiceException) error).getRequestError().getErrorCode() == 4201) {
								AtlanStory.nativeFacebookSendMessage(1);
							} else {
								AtlanStory.nativeFacebookSendMessage(1);
							}
						} else {
							// When error is null, values is the dialog's result bundle, and a
							// request entry in it signals that the request was created.
							String request = values.getString("request");
							if (request != null) {
								LogUtil.LOG("showDialogWithoutNotificationBar ok");
								AtlanStory.nativeFacebookSendMessage(3);
							} else {
								LogUtil.LOG("showDialogWithoutNotificationBar 1 facebook error = requestId != null");
								AtlanStory.nativeFacebookSendMessage(1);
							}
							LogUtil.LOG("showDialogWithoutNotificationBar 2 = showDialogWithoutNotificationBar onComplete");
						}
					}
				}).build();
		// The flags are set on the built dialog's window before show, so the dialog first appears
		// without the status bar.
		Window dialog_window = dialog.getWindow();
		dialog_window
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.show();
	}
}
