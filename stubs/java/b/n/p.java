// Stand-in: adapter giving lifecycle's Observer the short name the app's code implements (a = onChanged).
package b.n;

import androidx.lifecycle.Observer;

public interface p<T> extends Observer<T> {
    void a(T value);

    @Override
    default void onChanged(T value) {
        a(value);
    }
}
