// Stand-in for Polymer's ChunkAttachment: a holder attached to a level at a fixed position; each level's live attachments are listable.
package eu.pb4.polymer.virtualentity.api.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import eu.pb4.polymer.virtualentity.api.ElementHolder;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class ChunkAttachment implements HolderAttachment {
    private static final Map<ServerLevel, List<ChunkAttachment>> ATTACHED = new WeakHashMap<>();
    private final ElementHolder holder;
    private final ServerLevel level;
    private final Vec3 pos;

    private ChunkAttachment(ElementHolder holder, ServerLevel level, Vec3 pos) {
        this.holder = holder;
        this.level = level;
        this.pos = pos;
    }

    /** Attaches the holder at pos, detaching it first from any earlier attachment. */
    public static HolderAttachment ofTicking(ElementHolder holder, ServerLevel level, Vec3 pos) {
        holder.destroy();
        ChunkAttachment attachment = new ChunkAttachment(holder, level, pos);
        synchronized (ATTACHED) {
            ATTACHED.computeIfAbsent(level, key -> new ArrayList<>()).add(attachment);
        }
        holder.setAttachment(attachment);
        return attachment;
    }

    /** The level's live attachments, oldest first. */
    public static List<ChunkAttachment> attached(ServerLevel level) {
        synchronized (ATTACHED) {
            return List.copyOf(ATTACHED.getOrDefault(level, List.of()));
        }
    }

    @Override
    public ElementHolder holder() {
        return holder;
    }

    @Override
    public Vec3 getPos() {
        return pos;
    }

    /** Removes it from the level's list and detaches the holder. */
    @Override
    public void destroy() {
        boolean removed;
        synchronized (ATTACHED) {
            List<ChunkAttachment> list = ATTACHED.get(level);
            removed = list != null && list.remove(this);
        }
        if (removed && holder.getAttachment() == this) {
            holder.setAttachment(null);
        }
    }
}
