// The data-binding compiler's output: the (here empty) component interface of the app's bindings.
package androidx.databinding;

public interface DataBindingComponent {
}
