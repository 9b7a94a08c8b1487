package gdut.bsx.videoreverser.base;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
