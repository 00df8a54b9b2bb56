package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ParallelModifier;

/**
 * Stand-in for the AndEngine 2D engine's ParallelEntityModifier (no drawing).
 */
public class ParallelEntityModifier extends ParallelModifier<IEntity> implements IEntityModifier {
	private final IEntityModifier[] mEntityModifiers;

	public ParallelEntityModifier(final IEntityModifier... pEntityModifiers) {
		this(null, pEntityModifiers);
	}

	public ParallelEntityModifier(final IEntityModifierListener pEntityModifierListener, final IEntityModifier... pEntityModifiers) {
		super(pEntityModifierListener, pEntityModifiers);
		this.mEntityModifiers = pEntityModifiers;
	}

	@Override
	public ParallelEntityModifier deepCopy() {
		return new ParallelEntityModifier(SequenceEntityModifier.deepCopy(this.mEntityModifiers));
	}
}
