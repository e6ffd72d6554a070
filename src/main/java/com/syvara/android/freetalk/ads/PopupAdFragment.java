/*
 * Fragment that shows a popup ad image taken from the static bitmap bm, plus a close icon that
 * hides the fragment through ClosePopupListener.
 */
package com.syvara.android.freetalk.ads;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvara.android.freetalk.R;

public class PopupAdFragment extends Fragment {


	public static Bitmap bm;
	private ImageView btnClose;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.popup_ads, container, false);
        
        // When bm is null the layout's own image is left as it is, and the popup still appears
        // with its close icon.
        if(bm!=null){
        	ImageView imv=(ImageView) view.findViewById(R.id.ads_imageview);
        	imv.setImageBitmap(bm);
        }
        // The close icon hides the popup through the fragment manager that holds it.
        btnClose=(ImageView) view.findViewById(R.id.closepopup);
        btnClose.setOnClickListener(new ClosePopupListener(this));
        
        return view;
    }

}
