// Stand-in for the Alvitra platform's FabricException: the platform's checked exception.
package com.alvitra.sef;

public class FabricException extends Exception {

    public FabricException(String message) {
        super(message);
    }
}
