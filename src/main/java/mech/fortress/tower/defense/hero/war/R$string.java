/*
 * An empty final class with no members, so there are no string entries to reference.
 */
package mech.fortress.tower.defense.hero.war;

public final class R$string {
}
