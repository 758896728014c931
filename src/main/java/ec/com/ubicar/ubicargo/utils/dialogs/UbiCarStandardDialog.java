/*
 * Shows a yes/no alert dialog after a delay and reports the user's answer to a caller-supplied
 * listener, tagged with the dialog's type. The caller builds the object, may set an icon, then
 * calls displayDialog. That method posts the object itself as a Runnable, so run builds and shows
 * the dialog on the handler's thread.
 */
package ec.com.ubicar.ubicargo.utils.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;

public class UbiCarStandardDialog implements Runnable
{
	public static final int DIALOG_DELAY_50_MS = 50;
	public static final int DIALOG_DELAY_80_MS = 80;

	private final Context mContext;
	/**
	 * Defaults to the platform alert icon; setDialogIcon only takes effect if called before run
	 * builds the dialog.
	 */
	private int mIcon = android.R.drawable.ic_dialog_alert;
	private final String mTitle, mMessage;
	private UbiCarDialogInterface ubiCarDialogInterface;
	private UbiCarDialogType ubiCarDialogType;

	public UbiCarStandardDialog(Context context, String title, String message,
	                            UbiCarDialogInterface ubiCarDialogInterface,
	                            UbiCarDialogType ubiCarDialogType)
	{
		mContext = context;
		mTitle = title;
		mMessage = message;
		this.ubiCarDialogInterface = ubiCarDialogInterface;
		this.ubiCarDialogType = ubiCarDialogType;
	}

	@Override
	public void run()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setMessage(mMessage)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(
									DialogInterface dialog, int which)
							{
								onYesPressed();
							}
						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
							                    int which)
							{
								onNoPressed();
							}
						})
				.setIcon(mIcon);

		builder.show();
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so the caller's thread needs one; run
	 * executes there after delay milliseconds.
	 */
	public void displayDialog(int delay)
	{
		new Handler().postDelayed(this, delay);
	}

	void setDialogIcon(int id)
	{
		mIcon = id;
	}

	private void onYesPressed()
	{
		ubiCarDialogInterface.OnYesClick(ubiCarDialogType);

	}

	private void onNoPressed()
	{
		ubiCarDialogInterface.OnNoClick(ubiCarDialogType);
	}

	/**
	 * Both callbacks receive the type given at construction, letting one implementer handle
	 * several dialogs.
	 */
	public interface UbiCarDialogInterface
	{
		void OnYesClick(UbiCarDialogType ubiCarDialogType);
		void OnNoClick(UbiCarDialogType ubiCarDialogType);
	}
}
