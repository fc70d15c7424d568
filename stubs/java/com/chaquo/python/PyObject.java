/*
 * Stand-in for Chaquopy's PyObject: a module, or the text of a value a call returned.
 */
package com.chaquo.python;

public class PyObject {
    private final Python python;
    private final String module;
    private final String value;

    PyObject(Python python, String module, String value) {
        this.python = python;
        this.module = module;
        this.value = value;
    }

    public PyObject callAttr(String name, Object... args) {
        return new PyObject(python, module, python.call(module, name, args));
    }

    @Override
    public String toString() {
        return value;
    }
}
