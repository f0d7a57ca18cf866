/*
 * Contract for code objects exposing a string value and toString.
 */
package com.valvalio.biz;

public interface IBizCode {
    public String getValue();

    @Override
    public String toString();
}
