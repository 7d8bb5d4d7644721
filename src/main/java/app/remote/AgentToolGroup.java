/*
 * Value holder pairing a string resource id for a group label with a list of tools, with equality,
 * hashing and text built from both fields.
 */
package app.remote;

import java.util.List;

public final class AgentToolGroup {
    public final int senseLabelRes;
    /**
     * Compared with List.equals, so element order and element equality both matter.
     */
    public final List tools;

    public AgentToolGroup(int senseLabelRes, List tools) {
        this.senseLabelRes = senseLabelRes;
        this.tools = tools;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AgentToolGroup)) {
            return false;
        }
        AgentToolGroup group = (AgentToolGroup) other;
        if (this.senseLabelRes != group.senseLabelRes) {
            return false;
        }
        if (!this.tools.equals(group.tools)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier combine. For example, senseLabelRes 5 and a tools hash of 7 give
        // 5*31+7 = 162. Equal groups hash alike because equals checks the same two fields.
        int result = Integer.hashCode(this.senseLabelRes) * 31;
        return this.tools.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "AgentToolGroup(senseLabelRes=" + this.senseLabelRes + ", tools=" + this.tools + ")";
    }
}
