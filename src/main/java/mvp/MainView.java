package mvp;

/**
 * The main screen as seen by its presenter.
 */
public interface MainView<P> {
    void setPresenter(P presenter);
}
