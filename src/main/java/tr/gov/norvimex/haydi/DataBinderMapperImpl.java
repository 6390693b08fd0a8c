/*
 * Supplies the data binding lookups for a module that declares no binding layouts. All three
 * lookup tables are empty or nearly so: no layout requires a tag, no tag maps to a layout id, and
 * only binding id 0 has a name, "_all". Binding requests therefore yield null, and real binders
 * come from the base adapters mapper returned as the single dependency.
 */
package tr.gov.norvimex.haydi;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray tagRequired;
  
  @Override
  public List collectDependencies() {
    // The framework also consults the mappers listed here, so the base adapters' bindings stay
    // reachable from this module.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // check if layout is expected
    if (tagRequired.get(layoutId) > 0) {
      if (view.getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // Because tagRequired is empty, get returns its default of 0 for every id, so the tag check
    // never throws and the result is always null.
    return null;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
    // has no known layout or includes
    if (view == null || view.length == 0) {
      // Null or empty view arrays return before view[0] is read.
      return null;
    }
    // check if layout is expected
    if (tagRequired.get(layoutId) > 0) {
      if (view[0].getTag() == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
  @Override
  public int getLayoutId(String tag) {
    // Both a null tag and a tag missing from layoutIdMap map to 0.
    if (tag == null) {
      return 0;
    }
    final Integer tmpVal = LayoutIds.layoutIdMap.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }
  @Override
  public String convertBrIdToString(int localId) {
    // Returns "_all" for id 0 and null for any other id.
    String tmpVal = BrIds.brNameMap.get(localId);
    return tmpVal;
  }
  private abstract static class LayoutIds {
    final static HashMap<String, Integer> layoutIdMap = new HashMap<String, Integer>(0);
  }
  private abstract static class BrIds {
    final static SparseArray<String> brNameMap = new SparseArray<String>(1);
    static {
      brNameMap.put(0, "_all");
    }
  }
  static {
    tagRequired= new SparseIntArray(0);
  }
}
