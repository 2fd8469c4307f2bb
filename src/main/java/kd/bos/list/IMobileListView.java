package kd.bos.list;

import kd.bos.form.IMobileView;

/**
 * The view of a list shown on a mobile client.
 */
public interface IMobileListView extends IMobileView {
}
