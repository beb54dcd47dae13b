package androidx.databinding;

/** Generated per app by the data-binding compiler, with one getter per binding adapter class; the app has none. */
public interface DataBindingComponent {
}
