/*
 * Request with no fields whose toString always returns the text Void.
 */
package com.amazon.ihm.fence;

public class GetTransientQueueInput {

    @Override
    public String toString() {
        return "Void";
    }

}
