/*
 * Shows a modal dialog with a title, a message, an optional error icon and one OK button.
 * ShowWithTitle stores the texts and flag in public fields and shows the fragment on
 * FA.mainActivity's fragment manager; onCreateDialog later inflates the layout and fills it from
 * those fields. Back presses and outside touches are blocked, so OK is the only way to close it.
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
import ca.bravarex.farhadlibrary.views.FMIconView;
import ca.bravarex.farhadlibrary.views.roundviews.FMFrameLayout;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;

public class FA_1050_01_DialogMessage extends AppCompatDialogFragment
{
	private FMFrameLayout mRootLayout;
	private TextView mTitleLabel;
	private TextView mMessageLabel;
	private FMIconView mIconViewSmall;

	public DialogListener mListener;
	/**
	 * mTitle, mMessage and mIsError must be set before the fragment is shown, since onCreateDialog
	 * reads them when it builds the views.
	 */
	public String mTitle = null;
	public String mMessage = null;
	public boolean mIsError = false;


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DimBackgroundDialog);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.fa_1050_01_dialog_message, null);
			dialogView.setBackgroundColor(Color.TRANSPARENT);
			builder.setView(dialogView);
			mRootLayout = dialogView.findViewById(R.id.m_1050_01_root);
			mIconViewSmall = dialogView.findViewById(R.id.m_1050_01_iconSmall);
			mTitleLabel = dialogView.findViewById(R.id.m_1050_01_titleLabel);
			mMessageLabel = dialogView.findViewById(R.id.m_1050_01_messageLabel);

			// The view fields stay null until this point; if the root view is missing from the
			// layout, the labels keep their layout text and the icon its layout visibility.
			if (mRootLayout != null)
			{
				mTitleLabel.setText(L4A.NO_NULL(mTitle, "Note"));
				mMessageLabel.setText(L4A.NO_NULL(mMessage, "Something goes wrong. Please try again."));

				if (mIsError)
				{
					mIconViewSmall.setVisibility(View.VISIBLE);
				}
				else
				{
					mIconViewSmall.setVisibility(View.GONE);
				}
			}


			// OK is the only control that closes the dialog, since cancelling and the back key are
			// disabled below.
			dialogView.findViewById(R.id.m_1050_01_okButton).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dismiss();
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
					// Returning true for back stops the system from cancelling the dialog; every
					// other key falls through to normal handling.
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
			// On any failure while building, the base class dialog is returned instead, without
			// this layout or its OK button.
			return super.onCreateDialog(savedInstanceState);
		}
	}

	/**
	 * On a fresh instance mRootLayout is still null, so only the fields are set and onCreateDialog
	 * applies them; once views exist, labels and icon update in place. show is skipped while the
	 * fragment is visible, so a repeat call only changes the text.
	 */
	public void ShowWithTitle(@NonNull String title, @NonNull String message, boolean isError)
	{
		mTitle = title;
		mMessage = message;
		mIsError = isError;

		if (mRootLayout != null)
		{
			mTitleLabel.setText(mTitle);
			mMessageLabel.setText(mMessage);
			if (mIsError)
			{
				mIconViewSmall.setVisibility(View.VISIBLE);
			}
			else
			{
				mIconViewSmall.setVisibility(View.GONE);
			}
		}
		if (!isVisible())
		{
			show(FA.mainActivity.getSupportFragmentManager(), "message_dialog_tag");
		}
	}

	/**
	 * Each call makes a new instance, which is not visible yet, so every call shows a separate
	 * dialog.
	 */
	public static void ShowMessage(@NonNull String title, @NonNull String message, boolean isError)
	{
		FA_1050_01_DialogMessage dialog = new FA_1050_01_DialogMessage();
		dialog.ShowWithTitle(title, message, isError);
	}

	public interface DialogListener
	{
		void onOkClick(FA_1050_01_DialogMessage dialog, FMDictionary Data);
	}
}
