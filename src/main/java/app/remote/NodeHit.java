package app.remote;

import kotlin.jvm.internal.Intrinsics;

/**
 * A tappable node: the node together with its center and hit radius.
 */
public final class NodeHit {

    public final HeroNode node;
    public final float centerX;
    public final float centerY;
    public final float radius;

    public NodeHit(HeroNode node, float centerX, float centerY, float radius) {
        Intrinsics.checkNotNullParameter(node, "node");
        
        this.node = node;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof NodeHit)) {
            return false;
        } else {
            NodeHit that = (NodeHit) object;
            if (!Intrinsics.areEqual(this.node, that.node)) {
                return false;
            } else if (Float.compare(this.centerX, that.centerX) != 0) {
                return false;
            } else if (Float.compare(this.centerY, that.centerY) != 0) {
                return false;
            } else {
                return Float.compare(this.radius, that.radius) == 0;
            }
        }
    }

    @Override
    public int hashCode() {
        int result = this.node.hashCode();
        result = 31 * result + Float.hashCode(this.centerX);
        result = 31 * result + Float.hashCode(this.centerY);
        result = 31 * result + Float.hashCode(this.radius);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("NodeHit(node=");
        builder.append(this.node).append(", x=").append(this.centerX).append(", y=")
                .append(this.centerY).append(", radius=").append(this.radius).append(")");
        return builder.toString();
    }
}
