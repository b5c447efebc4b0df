// Stand-in for Polymer's VirtualElement: a client-only element of a holder.
package eu.pb4.polymer.virtualentity.api.elements;

import eu.pb4.polymer.virtualentity.api.ElementHolder;

public interface VirtualElement {
    ElementHolder getHolder();

    void setHolder(ElementHolder holder);
}
