package com.pelmeria;

/**
 * Stand-in for the script runtime's interface of the same name (the runtime that loads the
 * generated callback classes is a host program that is not rebuilt here). It gives the script side
 * the inherited hashCode and equals of a generated class.
 */
public interface NativeScriptHashCodeProvider {
    int hashCode__super();

    boolean equals__super(Object other);
}
