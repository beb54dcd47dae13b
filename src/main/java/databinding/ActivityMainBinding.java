package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import net.tornevan.teatime.R;

/**
 * The binding of activity_main, written as the data-binding compiler would generate it: the layout has
 * no variables, so there is nothing to bind but its views.
 */
public class ActivityMainBinding extends ViewDataBinding {
    public final DrawerLayout drawerLayout;
    public final NavigationView navView;

    public ActivityMainBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        drawerLayout = (DrawerLayout) root;
        navView = root.findViewById(R.id.nav_view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
