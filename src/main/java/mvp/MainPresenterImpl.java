package mvp;

/**
 * Keeps the view it presents.
 */
public class MainPresenterImpl implements MainPresenter {
    private final MainView view;

    public MainPresenterImpl(MainView view) {
        this.view = view;
    }
}
