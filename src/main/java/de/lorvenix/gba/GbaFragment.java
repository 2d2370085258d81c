package de.lorvenix.gba;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class GbaFragment extends Fragment {

	protected GbaApplication application;
	protected String componentRef;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (GbaApplication) getActivity().getApplication();
		componentRef = getArguments() == null ? null : getArguments().getString("componentRef");
		application.getEventBus().register(this);
	}

	@Override
	public void onDestroy() {
		application.getEventBus().unregister(this);
		super.onDestroy();
	}
}
