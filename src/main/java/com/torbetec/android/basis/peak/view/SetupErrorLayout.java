/*
 * Shows a setup error screen inflated from setup_error. For each ErrorType, showError picks a
 * title, message and image, sets the cancel button's visibility, tags the error button with the
 * type and makes the layout visible. When the layout is built from XML, a styled attribute can
 * mark the pair or update step header in red. Every resource lookup goes through getResources,
 * which prefers resources cached by the Context-only constructor and otherwise uses the view's
 * own.
 */
package com.torbetec.android.basis.peak.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetec.android.basis.peak.R;
import com.torbetec.android.basis.peak.util.EmailUtil;

public class SetupErrorLayout extends RelativeLayout {

	private Resources cachedResources;
	
	public SetupErrorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Index 0 is the first attribute declared in the SetupErrorLayout styleable. A null result
		// means the attribute was not set, and then no header is highlighted.
		TypedArray a = context.obtainStyledAttributes(attrs,com.torbetec.android.basis.peak.R.styleable.SetupErrorLayout);
		String string = a.getString(0);
		View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setup_error, this, true);
		if(string != null){
			// The attribute must exactly match the localized pair or update string; any other
			// value leaves both headers in their default colors.
			if(string.equals(getResources().getString(R.string.pair))){

				view.findViewById(R.id.setup_header_pair_image).setBackgroundColor(getResources().getColor(R.color.basis_red));
				((TextView)this.findViewById(R.id.setup_header_pair_text)).setTextColor(getResources().getColor(R.color.basis_red));
			}
			else if(string.equals(getResources().getString(R.string.update))){
				view.findViewById(R.id.setup_header_update_image).setBackgroundColor(getResources().getColor(R.color.basis_red));
				((TextView)this.findViewById(R.id.setup_header_update_text)).setTextColor(getResources().getColor(R.color.basis_red));
			}
		}
		a.recycle();

	}
	

	/**
	 * cachedResources is set only by the Context-only constructor, after super(context) returns.
	 * So calls made during super construction, and all calls on XML-built instances, use the
	 * view's own resources.
	 */
	@Override
    public Resources getResources() { 
		return cachedResources == null ? super.getResources() : cachedResources;
	}
	SetupErrorLayout(Context context) {
		super(context);
		cachedResources = context.getResources();
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.setup_error,this, true);
	}

	public enum ErrorType {
		WATCH_NOT_CONNECTED, WATCH_NOT_CHARGER, FIRMWARE_INSTALL_FAILED, FIRMWARE_INSTALL_MULTIPLE_FAILED, SERVER_DOWN, BLUETOOTH_OFF
	};

	private void setTitle(String header) {
		((TextView) this.findViewById(R.id.setup_error_title)).setText(header);
	}

	/**
	 * linkText must be true for a message that holds a ClickableSpan, because LinkMovementMethod
	 * is what routes taps to the span. Passing false clears any movement method left over from a
	 * previous linked message.
	 */
	private void setMessage(CharSequence message,boolean linkText) {

		TextView tempTextView = ((TextView) this.findViewById(R.id.setup_error_message));
		
		tempTextView.setText(message);
		if(linkText){
			tempTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else{
			tempTextView.setMovementMethod(null);
		}

	}

	private void setImage(Drawable drawable) {
		ImageView id = (ImageView) findViewById(R.id.setup_error_drawable);
		id.setImageDrawable(drawable);
	}
	
	
	
	
	/**
	 * The cancel button is hidden first and only BLUETOOTH_OFF shows it again, so each call resets
	 * it whatever error was shown before. The error button's tag is set to the type on every call,
	 * so code that reads that tag gets the last error shown.
	 */
	public final void showError(ErrorType type){
		((Button)findViewById(R.id.setup_cancel_button)).setVisibility(View.GONE);
		switch(type){
		case FIRMWARE_INSTALL_FAILED:
			setTitle(getResources().getString(R.string.setup_error_firmware_install_incomplete_title));
			setMessage(getResources().getString(R.string.setup_error_firmware_install_incomplete_message),false);
			setImage(getResources().getDrawable(R.drawable.icon_firmware_incomplete));
			break;
		case BLUETOOTH_OFF:
			setTitle(getResources().getString(R.string.please_turn_on_bluetooth));
			setMessage(getResources().getString(R.string.setup_bluetooth_off_message),false);
			setImage(getResources().getDrawable(R.drawable.icon_phone_bt_off));
			((Button)findViewById(R.id.setup_cancel_button)).setVisibility(View.VISIBLE);
			break;
		case SERVER_DOWN:
			setTitle(getResources().getString(R.string.setup_http_server_down_title));
			setMessage(getResources().getString(R.string.setup_http_server_down_message),false);
			setImage(getResources().getDrawable(R.drawable.icon_server_is_down));
			break;
		case WATCH_NOT_CHARGER:
			setTitle(getResources().getString(R.string.setup_error_not_on_charger_title));
			setMessage(getResources().getString(R.string.error_not_on_charger_message),false);
			setImage(getResources().getDrawable(R.drawable.icon_watch_not_charging));
			break;
		case WATCH_NOT_CONNECTED:
			setTitle(getResources().getString(R.string.setup_error_watch_not_found_title));
			setMessage(getResources().getString(R.string.watch_not_found_message),false);
			setImage(getResources().getDrawable(R.drawable.icon_device_not_found));
			break;
		case FIRMWARE_INSTALL_MULTIPLE_FAILED:
			setTitle(getResources().getString(R.string.setup_error_firmware_install_incomplete_title));
			String baseString = getResources().getString(R.string.setup_error_firmware_install_multiple_incomplete_message);
			SpannableString spanString = new SpannableString(baseString);
			ClickableSpan clickableSpan = new ClickableSpan(){

				@Override
				public void onClick(View widget) {
					EmailUtil.sendEmail(getContext());
				}
				
			};
			String clickablePart = getResources().getString(R.string.setup_error_firmware_install_multiple_incomplete_message_clickable_part);
			// The clickable part must occur inside the base message; otherwise indexOf returns -1
			// and setSpan rejects the negative start. For example, a 10-character clickable part
			// found at index 25 gives a span from 25 to 35. The span is exclusive at both ends, so
			// text inserted at its edges is not included.
			int start = baseString.indexOf(clickablePart);
			int end = start + clickablePart.length();
			spanString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			setMessage(spanString,true);
			setImage(getResources().getDrawable(R.drawable.icon_firmware_incomplete));
		default:
			break;
			
		}
		((Button)findViewById(R.id.setup_error_button)).setTag(type);
		setVisibility(View.VISIBLE);
	}

}
