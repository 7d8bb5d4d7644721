/*
 * Seven fixed consumer states, declared in ordinal order.
 */
package app.remote;

public enum ConsumerState {
   ON,
   IN_USE,
   LIMITED,
   NEEDS_RELINK,
   DORMANT,
   OFF,
   ZOMBIE;
}
