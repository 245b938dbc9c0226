/*
 * Shows the server's result image only after the user asks for it. On opening, the image view
 * holds a freshly generated random bitmap; the first button press swaps in the bitmap from the
 * arguments and turns the button into OK, and the second press closes the dialog. Title, layout
 * and the optional bitmap all travel in the arguments bundle.
 */
package com.quanetec.secureshaperecognition;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class ResponseDialog extends DialogFragment {
	
	/**
	 * Needed so the framework can recreate the fragment from its saved arguments.
	 */
	public ResponseDialog()
	{
	}
	
	ResponseDialog(int layout, String title)
	{
		// Initialize the arguments.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("layout", layout);
		setArguments(args);
	}
	
	/**
	 * Reuses the bundle built by the two-argument constructor and adds the bitmap as a Parcelable.
	 */
	ResponseDialog(int layout, String title, Bitmap bitmap)
	{
		
		// Initialize the arguments.
		this(layout, title);
		Bundle args = getArguments();
		args.putParcelable("bitmap", bitmap);
		setArguments(args);
	}
	

	@Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
    {
      // Get the dialog title and view.
      getDialog().setTitle(getArguments().getString("title"));
      View view = inflater.inflate(getArguments().getInt("layout"), container);
      
      return view;
    }
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    // Create random image.
	    Bitmap pBitmap = BitmapUtils.getInstance(getResources()).generateRandomBitmap(getResources().getInteger(R.integer.encrypted_image_width), getResources().getInteger(R.integer.encrypted_image_height));
	    ImageView imgView = (ImageView) getView().findViewById(R.id.image);
	 	imgView.setImageBitmap(pBitmap);
	    
	    // Set buttons.
	    Button buttonDecrypt = (Button) getView().findViewById(R.id.dialogResponseButtonOk);
	    // The first press runs Decrypt; Decrypt then rebinds this same button.
	    buttonDecrypt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Decrypt(v);
			  }
		});
	    
	    // Unlike the options dialog, touching outside closes it.
	    getDialog().setCanceledOnTouchOutside(true);
	    
	    super.onActivityCreated(savedInstanceState);
	}
	
	
	public void Decrypt(View view){
		// Without a bitmap argument the placeholder stays, but the button still switches to OK.
		if(getArguments().containsKey("bitmap")){
		    Bitmap pBitmap = getArguments().getParcelable("bitmap");
		    ImageView imgView = (ImageView) getView().findViewById(R.id.image);
		    imgView.setImageBitmap(pBitmap);
		}
		
		Button buttonOk = (Button) getView().findViewById(R.id.dialogResponseButtonOk);
		// Relabeling and rebinding the same button means the next press closes the dialog instead
		// of decrypting again.
		buttonOk.setText(R.string.ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ok(v);
			  }
		});
	}
	
	
	public void Ok(View view){
		// Close the dialog.
		getDialog().dismiss();
	}

}
