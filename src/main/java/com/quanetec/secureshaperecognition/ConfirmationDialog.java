/*
 * Shows a dialog built from a caller-given layout and title and can display a bitmap. OK runs the
 * host activity's doQuery before closing, and Cancel only closes. Title, layout id and bitmap
 * travel in the arguments Bundle, which the fragment framework keeps when it recreates the dialog,
 * and are read back in onCreateView and onActivityCreated.
 */
package com.quanetec.secureshaperecognition;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class ConfirmationDialog extends DialogFragment {
    Context context;

    /**
     * The public no-argument constructor lets the framework recreate the fragment; arguments set
     * by the other constructor still apply then.
     */
    public ConfirmationDialog() {
    }

    ConfirmationDialog(int dialogLayout, String title, Bitmap encryptedBitmap, Context _context) {
        this.context = _context;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("layout", dialogLayout);
        args.putParcelable("encrypted_bitmap", encryptedBitmap);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getArguments().getString("title"));
        View rootView = inflater.inflate(getArguments().getInt("layout"), container);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Replaces the constructor's context with the host activity, so Ok requires that activity
        // to be a MainActivity; the layout must contain both button ids.
        context = getActivity();
        ((Button) getView().findViewById(R.id.dialogConfirmationButtonOk)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Ok(v);
            }
        });
        ((Button) getView().findViewById(R.id.dialogConfirmationButtonCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Cancel(v);
            }
        });
        if (getArguments().containsKey("encrypted_bitmap")) {
            Bitmap encryptedBitmap = getArguments().getParcelable("encrypted_bitmap");
            ImageView confirmationDialogImage = (ImageView) getView().findViewById(R.id.confirmationDialogImage);
            confirmationDialogImage.setImageBitmap(encryptedBitmap);
        }
        // Tapping outside the dialog does not close it.
        getDialog().setCanceledOnTouchOutside(false);
        super.onActivityCreated(savedInstanceState);
    }

    public void Ok(View v) {
        ((MainActivity) context).doQuery();
        getDialog().dismiss();
    }

    public void Cancel(View v) {
        getDialog().dismiss();
    }
}
