package com.lemon.faceu.decorate;

/**
 * Implementers hand out String values through the Observable returned by observeText.
 */
public interface StringObservableSource {
    io.reactivex.Observable<String> observeText();
}
