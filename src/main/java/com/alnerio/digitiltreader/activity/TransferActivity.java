/*
 * Screen for sending or discarding pending files. The email button checks, in order, that a
 * network is available and that at least one transfer address is configured. Only then does it ask
 * the shared reader to email the pending files. The empty button clears the outbox at once,
 * without asking for confirmation.
 */
package com.alnerio.digitiltreader.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alnerio.digitiltreader.R;
import com.alnerio.digitiltreader.core.DigitiltReader;

public class TransferActivity extends BaseActivity implements View.OnClickListener
{
    Button emailButton;
    Button emptyButton;
    
    @Override
    public int getLayoutID() 
    {
        return R.layout.transfer;
    }
    
	@Override
	protected String getHeaderTitle() 
	{
		return getString(R.string.send_files);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        emailButton = (Button)this.findViewById(R.id.email_button);
        emailButton.setOnClickListener(this);
        emptyButton = (Button)this.findViewById(R.id.empty_button);
        emptyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are told apart by comparing the view with the stored buttons, so any other view
        // passed in is ignored.
        if (view == emailButton) 
        {
            email();
        } 
        
        else if (view == emptyButton) 
        {
        	DigitiltReader.getShared().clearOutbox();
        }
    }
    
    protected void email()
    {
        // The network is checked before the addresses, so with no connection the user sees the
        // network error even when no address is set.
        if (!DigitiltReader.isNetworkAvailable())
        {
            presentNetworkError();
        } 
        
        else 
        {
        	String[] emailAddresses = DigitiltReader.getShared().getTransferEmailAddresses();
        	
        	// A null or zero-length address list opens an alert asking the user to configure an
        	// address. The OK button has no listener, so it only dismisses the alert.
        	if (emailAddresses == null || emailAddresses.length == 0)
        	{
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.no_email_addresses));
                builder.setMessage(getString(R.string.configure_one_email));
                builder.setPositiveButton(getString(R.string.ok), null);
                
        		AlertDialog dialog = builder.create();
        		dialog.show();
        	}
        	
        	else 
            {
        		DigitiltReader.getShared().emailPendingFiles(this);
            }
        }    	
    }
    
    /**
     * These dialogs are shown directly with `show()` rather than through the activity's
     * `presentDialog`.
     */
    protected void presentNetworkError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.network_unavailable));
        builder.setMessage(getString(R.string.connect_internet));
        builder.setPositiveButton(getString(R.string.ok), null);
        
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
