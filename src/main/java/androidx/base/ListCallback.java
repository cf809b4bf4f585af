/*
 * Callback interface receiving a list of strings plus a flag when a list is removed or added.
 */
package androidx.base;

import java.util.List;

public interface ListCallback {

    void onListRemoved(List<String> instance, boolean isReverseSortDetermined);

    void onListAdded(List<String> instance, boolean isReverseSortDetermined);
}
