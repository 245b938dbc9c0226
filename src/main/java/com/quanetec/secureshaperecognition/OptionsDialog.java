/*
 * Dialog for editing brush size, PIN and the animation flag, plus a button that starts the save
 * upload. The constructor stores the initial values in the arguments bundle, onCreateView inflates
 * the layout and sets the title, onActivityCreated wires the buttons and fills the controls from
 * those arguments, and Ok writes the values back to DrawView and MainActivity before closing.
 * Changes take effect only through Ok.
 */
package com.quanetec.secureshaperecognition;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

public class OptionsDialog extends DialogFragment {
	/**
	 * Replaced in onActivityCreated by the hosting activity; Ok and the populate button cast it to
	 * MainActivity, so the dialog must be hosted by MainActivity.
	 */
	Context context;
	
	/**
	 * Needed so the framework can recreate the fragment; the values then come back from the saved
	 * arguments.
	 */
	public OptionsDialog()
	{
	}
	
	/**
	 * Values go into the arguments bundle, which survives recreation; the context field does not.
	 */
	OptionsDialog(int layout, String title, int brushSize, String pin, boolean playAnimation, Context context)
	{
		// The context.
		this.context = context;
		
		// Initialize the arguments.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("layout", layout);
		args.putInt("brush_size", brushSize);
		args.putString("pin", pin);
		args.putBoolean("play_animation", playAnimation);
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
		context = getActivity();
		
	    Button buttonOk = (Button) getView().findViewById(R.id.dialogOptionsButtonOk);
	    buttonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ok(v);
			  }
		});
	    
	    Button buttonPopulateDb = (Button) getView().findViewById(R.id.dialogOptionsButtonPopulateDb);
	    buttonPopulateDb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	        	((MainActivity) context).populateDb(context);
			  }
		});
	    
	    SeekBar brushSizeSeekBar = (SeekBar) getView().findViewById(R.id.dialogOptionsBrushSizeSeekBar);
	    brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    @Override       
		    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			     TextView brushSizeText = (TextView) getView().findViewById(R.id.dialogOptionsBrushSizeText);
			     // The seek bar is zero-based and the displayed size adds one: progress 4 shows
			     // "Brush size: 5".
			     brushSizeText.setText("Brush size: "+(progress+1));
		    }

		    @Override       
		    public void onStartTrackingTouch(SeekBar seekBar) {
		    }       

		    @Override       
		    public void onStopTrackingTouch(SeekBar seekBar) {
		    }
	    });
	    
	    if(getArguments().containsKey("brush_size")){
	    	SeekBar brushSizeProgress = (SeekBar) getView().findViewById(R.id.dialogOptionsBrushSizeSeekBar);
	    	// Inverse of the display rule: brush size 5 sets progress 4.
	    	brushSizeProgress.setProgress(getArguments().getInt("brush_size")-1);
	    }
	    
	    if(getArguments().containsKey("pin")){
	    	EditText pin = (EditText) getView().findViewById(R.id.dialogOptionsPin);
	    	pin.setText(getArguments().getString("pin"));
	    }
	    
	    if(getArguments().containsKey("play_animation")){
	    	CheckBox playAnimation = (CheckBox) getView().findViewById(R.id.dialogOptionsPlayAnimation);
	    	playAnimation.setChecked(getArguments().getBoolean("play_animation"));
	    }
	    
	    // Touching outside does not close it, so edits are only applied or kept through Ok.
	    getDialog().setCanceledOnTouchOutside(false);
	    
	    super.onActivityCreated(savedInstanceState);
	}
	
	
	public void Ok(View view){
		// Set the options.
		SeekBar brushSizeProgress = (SeekBar) getView().findViewById(R.id.dialogOptionsBrushSizeSeekBar);
		DrawView drawView = (DrawView) ((MainActivity) context).findViewById(R.id.drawView);
		// Adding one keeps the brush size at 1 or more even at progress 0.
		drawView.setBrushSize(brushSizeProgress.getProgress()+1);
		
		EditText pin = (EditText) getView().findViewById(R.id.dialogOptionsPin);
		((MainActivity)context).setPin(pin.getText().toString());
		
	    CheckBox playAnimation = (CheckBox) getView().findViewById(R.id.dialogOptionsPlayAnimation);
	    ((MainActivity)context).setPlayAnimation(playAnimation.isChecked());
		
    	// Close the dialog.
        getDialog().dismiss();
	}

}
