/*
 * Value converter picked by its flag, which defaults to the simple class name.
 */
package com.valvilia.convert.core;

public interface ConverterMatch<V> {
    default String flag(){
        return getClass().getSimpleName();
    }

    V match(String val);
}
