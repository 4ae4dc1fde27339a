/*
 * Holds fixed string labels for cluster membership, reachability and leader-change events as
 * public constants. The class has no state or behaviour beyond these values.
 */
package cinnamon.instrument.akka;

public class ClusterEventLabel {

    public static final String MEMBER_JOINED = "MemberJoined";
    public static final String MEMBER_UP = "MemberUp";
    public static final String MEMBER_WEAKLY_UP = "MemberWeaklyUp";
    /**
     * The reachability labels put the state before the word Member, so they cannot be built by
     * prefixing Member to a state name.
     */
    public static final String MEMBER_UNREACHABLE = "UnreachableMember";
    public static final String MEMBER_REACHABLE = "ReachableMember";
    public static final String MEMBER_EXITED = "MemberExited";
    public static final String MEMBER_REMOVED = "MemberRemoved";
    public static final String MEMBER_LEFT = "MemberLeft";
    public static final String MEMBER_DOWNED = "MemberDowned";
    public static final String LEADER_CHANGED = "LeaderChanged";
    public static final String ROLE_LEADER_CHANGED = "RoleLeaderChanged";
}
