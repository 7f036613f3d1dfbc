package jp.lanmezo.android.freeml.common.list.callback;

import java.util.List;

/**
 * Called when a data set has been loaded, with the adapter's whole list.
 */
public interface DataSetLoadedCallback<D> {

    void dataSetLoaded(List<D> dataSet);
}
