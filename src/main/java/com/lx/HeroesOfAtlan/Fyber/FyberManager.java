/*
 * Starts the currency SDK and asks it for new coins, keeping the activity, user ID and flag in
 * static fields; both other calls pass the activity stored by setActivity, which is null until it
 * runs.
 */
package com.lx.HeroesOfAtlan.Fyber;

import com.lx.HeroesOfAtlan.AtlanStory;
import com.lx.HeroesOfAtlan.LogUtil;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;

public class FyberManager {

	private static AtlanStory m_AtlanStory=null;
	private static final String m_strAppID ="YOUR_FYBER_APP_ID";
	private static final String m_strSecurityToken = "YOUR_FYBER_SECURITY_TOKEN";
	private static String m_strUserID = "";
	private static boolean m_bUseUserID=false;
       
    public static void setActivity(AtlanStory activity) {
    	m_AtlanStory=activity;    		
    }
    
    public static void fyberSDKStart(String strUserID, int nUseUserID) {
 	   LogUtil.LOG("fyberSDKStart("+strUserID+")");
 	   
 	   // Only 1 turns the flag on; any other value leaves it as set by an earlier call, since it
 	   // is never reset to false.
 	   if (nUseUserID == 1)
 		   m_bUseUserID = true;
 	   m_strUserID = strUserID;
 	   if (m_bUseUserID) {
 		   try {
 			  SponsorPay.start (
		              m_strAppID,
		              m_strUserID,
		              m_strSecurityToken,
		              m_AtlanStory);
             
 		   } catch (RuntimeException e) {
 			LogUtil.LOG(e.getLocalizedMessage());  			  
 		   }       
 	   }
 	   else {
 		   try {
 			  // Without the flag the user ID is passed as null, though strUserID is still stored.
 			  SponsorPay.start (
 				  m_strAppID,
 		          null,
 		          m_strSecurityToken,
 		          m_AtlanStory);
 		   } catch (RuntimeException e) {
 			   LogUtil.LOG(e.getLocalizedMessage());  
 		   }       
 	   }
 	   
    }

    public static void fyberRequestNewCoins() {
    	SponsorPayPublisher.requestNewCoins(m_AtlanStory, new FyberCallback());
    }
	
}
