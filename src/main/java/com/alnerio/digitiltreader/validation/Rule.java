/*
 * A check on a field's text, returning whether it passes.
 */
package com.alnerio.digitiltreader.validation;

public interface Rule {
    boolean validate(String value);
}
