package com.lemon.faceu.decorate;

/**
 * Implementers hand out String values through the e.a.e_2 returned by observeText.
 */
public interface StringObservableSource {
    e.a.e_2<String> observeText();
}
