package androidx.databinding;

/** Written as the data-binding compiler generates it: the app binds no adapters of its own. */
public interface DataBindingComponent {
}
