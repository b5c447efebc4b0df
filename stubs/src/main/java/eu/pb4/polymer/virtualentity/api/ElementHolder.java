// Stand-in for Polymer's ElementHolder: virtual elements placed together at their attachment's position.
package eu.pb4.polymer.virtualentity.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.pb4.polymer.virtualentity.api.attachment.HolderAttachment;
import eu.pb4.polymer.virtualentity.api.elements.EntityElement;

public class ElementHolder {
    private final List<EntityElement> elements = new ArrayList<>();
    private HolderAttachment attachment;

    /** False when the element is already here. An entity element is moved to the attachment's position. */
    public boolean addElement(EntityElement element) {
        if (elements.contains(element)) {
            return false;
        }
        elements.add(element);
        if (attachment != null) {
            place(element);
        }
        return true;
    }

    public List<EntityElement> getElements() {
        return Collections.unmodifiableList(elements);
    }

    public HolderAttachment getAttachment() {
        return attachment;
    }

    /** Called by an attachment when it attaches (non-null) or detaches (null) this holder. */
    public void setAttachment(HolderAttachment attachment) {
        this.attachment = attachment;
        if (attachment != null) {
            elements.forEach(this::place);
        }
    }

    /** Detaches the holder from its attachment. */
    public void destroy() {
        if (attachment != null) {
            attachment.destroy();
        }
    }

    private void place(EntityElement element) {
        element.entity().setPos(attachment.getPos().x, attachment.getPos().y, attachment.getPos().z);
    }
}
