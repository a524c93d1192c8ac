package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

/**
 * The synthetic root above the top-level entities of an element, from which XPath selections
 * start. Its children keep their own parents (top-level entities have none).
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** Constructor. */
	public DocumentRootShallowEntity(String name) {
		super(EShallowEntityType.MODULE, "document root", name, Collections.emptyList(), 0, 0, true, false,
				Collections.emptyList());
	}

	/** Sets the top-level entities. */
	public void setChildren(List<ShallowEntity> children) {
		replaceChildren(children);
	}
}
