/*
 * Provides a test screen that builds a generic notification and sends it through a
 * BGRequestManager. The user picks a notification type from a single-choice dialog listing every
 * GenericNotificationRequest.Type, and fills in the sender, subject, body and two action labels.
 * The send button then passes those strings, with a random id, to sendGenericNotification. The
 * chosen type lives in the notificationType field: the dialog writes it and the send handler reads
 * it. A separate handler posts a fixed incoming-call notification through
 * NotificationHandlerService.sendNotificationRequest.
 */
package com.torbetec.android.basis.peak.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.service.NotificationHandlerService;
import com.torbetec.android.ble.BGMessageListener;
import com.torbetec.android.ble.BGRequestManager;
import com.torbetec.android.ble.data.BGData;
import com.torbetec.android.ble.data.UserFeedbackRequestData;
import com.torbetec.android.ble.requests.GenericNotificationRequest;

import java.util.Random;

public class NotificationTestActivity extends Activity {

    /**
     * Created in onCreate, so the send button's handler depends on onCreate having run first.
     */
    private BGRequestManager requestManager;
    private TextView fromView;
    private TextView subjectView;
    private TextView bodyView;
    private TextView userAction1View;
    private TextView userAction2View;
    TextView notificationTypeView;

    /**
     * Starts as EMAIL until the user picks another type, and onCreate shows this default in the
     * type label.
     */
    GenericNotificationRequest.Type notificationType = GenericNotificationRequest.Type.EMAIL;

    static {
        BGRequestManager requestManager = new BGRequestManager();
        requestManager.addMessageListener(new BGMessageListener() {
            @Override
            public final void onDataReceived(BGData data) {
                if (data instanceof UserFeedbackRequestData) {
                    ((UserFeedbackRequestData) data).getFeedbackValue();
                    GenericNotificationRequest.Type.INCOMING_CALL.getValue();
                }
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_test);
        requestManager = new BGRequestManager();

        fromView = (TextView) findViewById(R.id.from);
        subjectView = (TextView) findViewById(R.id.subject);
        bodyView = (TextView) findViewById(R.id.body);
        userAction1View = (TextView) findViewById(R.id.user_action1);
        userAction2View = (TextView) findViewById(R.id.user_action2);

        notificationTypeView = (TextView) findViewById(R.id.notification_type);
        notificationTypeView.setText(notificationType.name());
        notificationTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The array is sized from values() and filled by ordinal, so row i holds the name
                // of values()[i], which lets the dialog's row index map straight back to a type.
                CharSequence[] items = new CharSequence[GenericNotificationRequest.Type.values().length];
                for (GenericNotificationRequest.Type type : GenericNotificationRequest.Type.values()) {
                    items[type.ordinal()] = type.name();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(notificationTypeView.getContext());
                builder.setSingleChoiceItems(items, notificationType.ordinal(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row, and rows were filled by ordinal, so tapping row
                        // 0 selects values()[0].
                        notificationType = GenericNotificationRequest.Type.values()[which];
                        notificationTypeView.setText(notificationType.name());
                        // Closes the dialog as soon as a row is picked, so one tap both chooses
                        // and dismisses.
                        dialog.cancel();
                    }
                });
                AlertDialog notificationTypeChooserDialog = builder.create();
                // A touch outside the dialog does not dismiss it, so the user leaves it by picking
                // a row.
                notificationTypeChooserDialog.setCanceledOnTouchOutside(false);
                notificationTypeChooserDialog.show();
            }
        });

        // Captured so the click listener reads the fields when it is tapped, taking the text as it
        // is at send time rather than at setup.
        final NotificationTestActivity activity = this;
        Button send = (Button) findViewById(R.id.notification_send_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new random int is used as the id on every tap, so repeated sends get different
                // ids; the final argument is always false.
                requestManager.sendGenericNotification(
                        new Random().nextInt(),
                        activity.notificationType,
                        activity.fromView.getText().toString(),
                        activity.subjectView.getText().toString(),
                        activity.bodyView.getText().toString(),
                        activity.userAction1View.getText().toString(),
                        activity.userAction2View.getText().toString(),
                        false);
            }
        });
    }

    /**
     * Has the public void method(View) signature Android requires for a click handler named in a
     * layout's onClick attribute.
     */
    public void onClickIncomingCall(View view) {
        Toast.makeText(this, "Send incoming call msg", Toast.LENGTH_SHORT).show();
        try {
            // Sends fixed values: id 123456, a caller string, no subject or body, and two action
            // labels. Any exception is only printed, so the toast above appears even when sending
            // fails.
            NotificationHandlerService.sendNotificationRequest(
                    123456, GenericNotificationRequest.Type.INCOMING_CALL, "+155512345678",
                    null, null,
                    "Decline", "Accept"
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
