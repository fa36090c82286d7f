package ru.drarilix.multiversion.activity.base;

/**
 * Презентер экрана: держит свой экран {@code V} и управляет им.
 */
public class BaseActivityPresenter<V extends BaseActivity> {
    private final V view;

    public BaseActivityPresenter(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }
}
