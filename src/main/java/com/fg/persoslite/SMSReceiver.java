package com.fg.persoslite;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Handles incoming SMS broadcasts; only messages starting with the alert tag are acted on, and
 * those are consumed.
 */
public class SMSReceiver extends BroadcastReceiver {
    
	private static final String TAG = "MobSOS - SMSReceiver";
	
	// Handle for the `Context` of the call
    // A Receiver has no context of its own until `onReceive()`, where we get its
    // value from the injected parameter
    private Context mContext;	
	
	// Class members: we delegate to more specialized methods the processing of the message
    // So we will be needing access to these variables from different methods
    private SmsMessage message;
    /**
     * Per-message state shared with the notification builders; it is overwritten on every matching
     * message.
     */
    private String fromAddress;	
    private String fromDisplayName;
    private String photoContactID;
    private String messageBody;	
    
    
	// Our status bar notification will use this id in its notify() call
    public static final int LOCATION_ID = 1;
	
    
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Save context for access by different methods
	    mContext = context;
	    
		// Get the SMS message passed in
	    Bundle smsBundle = intent.getExtras();        
	    
	    if (smsBundle != null) {
	        // Retrieve the SMS message received
	        Object[] pdus = (Object[]) smsBundle.get("pdus");            
	        
	        // Only the first PDU of the SMS message is processed
	        if (pdus.length > 0) {
	            // Only the first PDU is decoded, so a multipart SMS yields just its first
	            // segment's text.
	            message = SmsMessage.createFromPdu((byte[]) pdus[0]);
	            
	            // Get the SMS message sent
	            fromAddress = message.getOriginatingAddress();
	            Log.i(TAG, "Message received from address: " + fromAddress);
	            
	            // Keep inited value in displayName in case call to ContactContentProvider further below yields no result
	            // which can easily happen if the caller number hasn't been saved in the user's contact database
	            fromDisplayName = fromAddress;
	            // Empty string means no photo; it stays empty unless the contact lookup returns a
	            // non-null photo id.
	            photoContactID = "";
	            
	            // Get the message text
	            messageBody = message.getMessageBody();
	            
	            String mobSOSMessage = context.getString(R.string.smsAlertMessageTag2);            
	            
	            // Messages without the tag fall through untouched and are left for other
	            // receivers.
	            if (messageBody.startsWith(mobSOSMessage)) {
	                // First, and only in case we are receiving a TEST message, send internal confirmation notification
	                // This is a call before a more detailed one is sent out below to confirm to the user via the
	                // notification bar that something IS being heard/monitored
	                if (messageBody.contains(mContext.getString(R.string.smsTestMessage))) {
	                    // The test notice is built before the contact lookup, so it always shows
	                    // the raw sender address, not the contact name.
	                    notifyTestMessageReceived();	                    
	                }
	                
	                // We have received a MobSOS message, so let's try and obtain details (name and photo) of sender
	                // 1. Let's look for data pertaining to the SMS message sender
	                Uri lookupUri = Uri.withAppendedPath(
	                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	                        Uri.encode(fromAddress));
	                // "display_name" for data, "photo_id" to link to photo if exists for this contact
	                final String[] PHONES_EXTRA_INFO_CONTENT_EXTRA_PROJECTION = new String[] {
	                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID
	                };           
	                
	                // Looks the sender number up in the phone contacts; an unknown number leaves
	                // the display name as the address.
	                Cursor contactReceived = context.getContentResolver().query(
	                        lookupUri,
	                        PHONES_EXTRA_INFO_CONTENT_EXTRA_PROJECTION,
	                        null,
	                        null,
	                        null);
	                
	                // 2. If some data was found (pertaining to the sender), we use it
	                if (contactReceived != null) {
	                    if (contactReceived.moveToFirst()) {
	                        // Column order follows the projection: 0 is the display name, 1 the
	                        // photo id.
	                        fromDisplayName = contactReceived.getString(0); // First column of the projection is DISPLAY_NAME
	                        // OK, we got now the name of the sender...
	                        
	                        // Do we have a photo?
	                        int numberOfColumns = contactReceived.getColumnCount();
	                        
	                        Log.i(TAG, "Contact query, DisplayName = " + fromDisplayName);
	                        Log.i(TAG, "Contact query, number of cursor columns = " + numberOfColumns);
	                        
	                        for (int i=0; i < numberOfColumns; i++) {
	                            Log.i(TAG, "Contact query, cursor columns = " + contactReceived.getColumnName(i));
	                        }
	                        
	                        // 3. If a photo exists for the SMS message sender, then use it for the status bar notification
	                        // If no photo is found, set it to ""
	                        if (numberOfColumns > 1) {
	                            // A contact without a photo returns null here, which is mapped
	                            // back to the empty string.
	                            if (contactReceived.getString(1) != null) {
	                                photoContactID = contactReceived.getString(1);
	                            } else {
	                                photoContactID = "";    // No photo for this contact
	                            }
	                        }
	                        Log.i(TAG, "Contact query, photoContactID = " + photoContactID);
	                    }
	                }
	                
                    // Closed in every path where the query returned a cursor, whether or not a row
                    // matched.
                    if (contactReceived != null) {
                        contactReceived.close();    
                    }                       
	                
	                // Send the message
	                Log.i(TAG, "MobSOS Message received: " + messageBody + " from " + fromDisplayName);
	                Log.i(TAG, "Calling MobSOSBalloonCustomMap");
	                // Sent after the lookup so the notification carries the resolved name and
	                // photo id.
	                notificar();
	                
                    // Do not propagate SMS
	                abortBroadcast();
	            }
	        }
	    }                  
	}    
	
    
	/**
	 * Posts the alert notification opening MobSOSBalloonCustomMap with the sender and message as
	 * extras.
	 */
	private void notificar() {
	    // Launch notification view accessible from the status bar
	    // Compose resource-based string
        NotificationManager myNotificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.marker;
        CharSequence tickerText = mContext.getString(R.string.mobsos_notification_ticker_text);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // The PendingIntent to launch our activity if the user selects
        // this notification
        CharSequence contentTitle =
            mContext.getString(R.string.mobsos_notification_title);
        CharSequence contentText =
            mContext.getString(R.string.mobsos_notification_body);

        Intent notificationIntent = new Intent();
        notificationIntent.setClass(mContext, MobSOSBalloonCustomMap.class);
        // Reuse the activity if it is already on top
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Set notificationIntent extra data (who sent the message, message itself)
        notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_FROM_ADDRESS_EXTRA, fromAddress);
        notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_FROM_DISPLAY_NAME_EXTRA, fromDisplayName);
        notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_MESSAGE_EXTRA, message.getMessageBody());
        Log.i(TAG, "Contact query, photoContactID = " + photoContactID);
        // photoContactID is never null once onReceive has run, so the photo extra is always set,
        // possibly empty.
        if (photoContactID != null) {
            notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_PHOTO_ID_EXTRA, photoContactID);    
        }
        
        // Dismiss the notification once it is tapped
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        
        // Request code 0 with FLAG_UPDATE_CURRENT means each new alert replaces the extras of the
        // pending intent from the previous one.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(contentTitle).setContentText(contentText + " " + fromDisplayName).setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();

        // Reusing LOCATION_ID replaces any earlier MobSOS notification instead of stacking a new
        // one.
        myNotificationManager.notify(LOCATION_ID, notification);	    
	}
	
    /**
     * Same as notificar() but with test ticker and body texts; sharing LOCATION_ID means the alert
     * posted right after replaces it.
     */
    private void notifyTestMessageReceived() {
        // Launch notification view accessible from the status bar
        // Compose resource-based string
        NotificationManager myNotificationManager =
            (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = R.drawable.marker;
        CharSequence tickerText = mContext.getString(R.string.notificationTestTicker); 
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);

        // The PendingIntent to launch our activity if the user selects
        // this notification
        CharSequence contentTitle =
            mContext.getString(R.string.mobsos_notification_title);
        CharSequence contentText =
            mContext.getString(R.string.notificationTestBody);

        Intent notificationIntent = new Intent();
        notificationIntent.setClass(mContext, MobSOSBalloonCustomMap.class);
        // Reuse the activity if it is already on top
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Set notificationIntent extra data (who sent the message, message itself)
        notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_FROM_ADDRESS_EXTRA, fromAddress);
        notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_FROM_DISPLAY_NAME_EXTRA, fromDisplayName);
        notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_MESSAGE_EXTRA, message.getMessageBody());
        Log.i(TAG, "Contact query, photoContactID = " + photoContactID);
        if (photoContactID != null) {
            notificationIntent.putExtra(MobSOSBalloonCustomMap.SMS_PHOTO_ID_EXTRA, photoContactID); 
        }

        // Dismiss the notification once it is tapped
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(contentTitle).setContentText(contentText + " " + fromDisplayName).setContentIntent(contentIntent).setChannelId(MyApplication.CHANNEL).build();

        // The following alert notification uses this id too and so supersedes this one.
        myNotificationManager.notify(LOCATION_ID, notification);       
        
    }	
	
}
