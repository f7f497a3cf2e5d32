/*
 * Defines an observer pair: an Observable pushes a MetroView.Mode to registered Observers, which
 * also accept bound data and expose themselves as a View.
 */
package com.ct.ipaipai.view.photohall;

import android.view.View;

public class MetroInterface {

	public interface Observer {
		public void bindData(Object data);

		public void update(MetroView.Mode mode);

		public View asView();

	}

	public interface Observable {

		public void addObserver(Observer observer);

		public void deleteObserver(Observer observer);

		public void deleteObservers();

		public void notifyObservers(MetroView.Mode mode);
	}
}
