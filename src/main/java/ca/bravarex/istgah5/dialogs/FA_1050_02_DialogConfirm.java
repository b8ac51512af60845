/*
 * Shows a modal dialog with a title, a message, an error icon and OK and Cancel buttons, and
 * reports the choice to an FMListenerResult. The static ShowMessage is the entry point: it sets
 * the callback, then the private ShowWithTitle stores the texts and shows the fragment, and
 * onCreateDialog fills the views from the stored fields. OK leads to onSuccess(null) and Cancel to
 * onError(null), each after the dialog is dismissed.
 */
package ca.bravarex.istgah5.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerResult;
import ca.bravarex.farhadlibrary.views.FMIconView;
import ca.bravarex.farhadlibrary.views.roundviews.FMFrameLayout;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;

public class FA_1050_02_DialogConfirm extends AppCompatDialogFragment
{
	private FMFrameLayout mRootLayout;
	private TextView mTitleLabel;
	private TextView mMessageLabel;
	private FMIconView mIconViewSmall;

	public DialogListener mListener;
	public String mTitle = null;
	public String mMessage = null;

	/**
	 * Set by ShowMessage before the dialog is shown; when null, both buttons only dismiss.
	 */
	private FMListenerResult onResult = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DimBackgroundDialog);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.fa_1050_02_dialog_confirm, null);
			dialogView.setBackgroundColor(Color.TRANSPARENT);
			builder.setView(dialogView);
			mRootLayout = dialogView.findViewById(R.id.m_1050_02_root);
			mIconViewSmall = dialogView.findViewById(R.id.m_1050_02_iconSmall);
			mTitleLabel = dialogView.findViewById(R.id.m_1050_02_titleLabel);
			mMessageLabel = dialogView.findViewById(R.id.m_1050_02_messageLabel);

			if (mRootLayout != null)
			{
				mTitleLabel.setText(L4A.NO_NULL(mTitle, "Note"));
				mMessageLabel.setText(L4A.NO_NULL(mMessage, "Something goes wrong. Please try again."));
				// Unlike the message dialog, the small icon is shown every time here.
				mIconViewSmall.setVisibility(View.VISIBLE);
			}


			dialogView.findViewById(R.id.m_1050_02_okButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Dismissal comes first, then the callback; neither callback receives data, as
					// both pass null.
					dismiss();
					if (onResult != null)
					{
						onResult.onSuccess(null);
					}
				}
			});

			dialogView.findViewById(R.id.m_1050_02_cancelButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
					if (onResult != null)
					{
						onResult.onError(null);
					}
				}
			});

			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);

			dialog.setOnKeyListener(new Dialog.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
				{
					// Back is consumed, so with cancelling also off, only the two buttons close
					// the dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						return true; // Consume the event
					}
					return false;
				}

			});
			return dialog;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The fallback base dialog has none of these buttons, so onResult is not called
			// through it.
			return super.onCreateDialog(savedInstanceState);
		}
	}

	/**
	 * Private and reached only through ShowMessage; for a new instance the views are still null,
	 * so the texts are just stored for onCreateDialog.
	 */
	private void ShowWithTitle(@NonNull String title, @NonNull String message)
	{
		mTitle = title;
		mMessage = message;

		if (mRootLayout != null)
		{
			mTitleLabel.setText(mTitle);
			mMessageLabel.setText(mMessage);
			mIconViewSmall.setVisibility(View.VISIBLE);
		}
		if (!isVisible())
		{
			// Uses the same tag as the message dialog in the shared fragment manager.
			show(FA.mainActivity.getSupportFragmentManager(), "message_dialog_tag");
		}
	}

	public static void ShowMessage(@NonNull String title, @NonNull String message, FMListenerResult onResult)
	{
		FA_1050_02_DialogConfirm dialog = new FA_1050_02_DialogConfirm();
		// onResult is assigned before ShowWithTitle so it is in place before the user can press a
		// button.
		dialog.onResult = onResult;
		dialog.ShowWithTitle(title, message);
	}

	public interface DialogListener
	{
		void onOkClick(FA_1050_02_DialogConfirm dialog, FMDictionary Data);
	}
}
