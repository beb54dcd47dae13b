package androidx.databinding;

import android.view.View;

import databinding.ActivityMainBinding;

import net.tornevan.teatime.R;

/**
 * Stands in for the mapper that the data-binding compiler generates: DataBindingUtil loads this class
 * by name. The app binds one layout, activity_main.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    DataBinderMapperImpl() {
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        return layoutId == R.layout.activity_main ? new ActivityMainBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
