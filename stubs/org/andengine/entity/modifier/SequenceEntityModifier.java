package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.SequenceModifier;

/**
 * Stand-in for the AndEngine 2D engine's SequenceEntityModifier (no drawing).
 */
public class SequenceEntityModifier extends SequenceModifier<IEntity> implements IEntityModifier {
	private final IEntityModifier[] mEntityModifiers;

	public SequenceEntityModifier(final IEntityModifier... pEntityModifiers) {
		super(pEntityModifiers);
		this.mEntityModifiers = pEntityModifiers;
	}

	@Override
	public SequenceEntityModifier deepCopy() {
		return new SequenceEntityModifier(deepCopy(this.mEntityModifiers));
	}

	static IEntityModifier[] deepCopy(final IEntityModifier[] pEntityModifiers) {
		final IEntityModifier[] copies = new IEntityModifier[pEntityModifiers.length];
		for(int i = 0; i < copies.length; i++) {
			copies[i] = pEntityModifiers[i].deepCopy();
		}
		return copies;
	}
}
