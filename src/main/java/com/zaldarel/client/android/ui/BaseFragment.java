/*
 * Base fragment that requires the host activity to implement OnFragmentInteractionListener and
 * holds it only between onAttach and onDetach. It also shows custom toasts styled by message type.
 * Subclasses call the protected two-argument showToast, which forwards to the private one.
 */
package com.zaldarel.client.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldarel.client.android.R;
import com.zaldarel.client.android.storage.MessageType;

/**
 * Base class for the app's fragments.
 */
public class BaseFragment extends androidx.fragment.app.Fragment {
    protected OnFragmentInteractionListener listener;


    /**
     * Inflates the custom toast layout and puts the message in its text view. It shows the toast
     * centered vertically for the short duration.
     */
    private void showToast(String message, MessageType messageType, int timeout){
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView;

        customView = inflater.inflate(R.layout.custom_toast, (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout));

        // Below Lollipop the toast keeps the layout's own background, since Context.getDrawable
        // needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable;
            // Any type other than error or warning gets the info background.
            if (messageType.equals(MessageType.error))
                drawable = getActivity().getDrawable(R.drawable.toast_error);
            else if (messageType.equals(MessageType.info))
                drawable = getActivity().getDrawable(R.drawable.toast_info);
            else if (messageType.equals(MessageType.warning))
                drawable = getActivity().getDrawable(R.drawable.toast_warning);
            else
                drawable = getActivity().getDrawable(R.drawable.toast_info);
            customView.setBackground(drawable);
        }

        TextView textToShow = (TextView) customView.findViewById(R.id.textToShow);
        textToShow.setText(message);

        Toast toast = new Toast(getActivity().getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(customView);

        toast.show();

    }

    /**
     * Has no methods; onAttach only checks that the host implements it.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails as soon as the fragment attaches.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    protected void showToast(String message, MessageType messageType){
        showToast(message, messageType, 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null;
    }
}
