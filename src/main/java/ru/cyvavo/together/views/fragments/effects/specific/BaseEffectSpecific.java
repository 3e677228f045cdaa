/*
 * Empty base type that effect-specific parameter holders extend; it holds no state.
 */
package ru.cyvavo.together.views.fragments.effects.specific;

public class BaseEffectSpecific {
}
