/*
 * Stateless singleton factory that creates a VersionInfoRegistrar from the container's set of
 * LibraryVersionBase components and the InfoProvider returned by InfoProvider.getInstance().
 */
package app.libversion;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/** A {@link ComponentFactory} for a {@link UserAgentPublisher} */
final class VersionRegistrarFactory implements ComponentFactory {
    private static final VersionRegistrarFactory INSTANCE = new VersionRegistrarFactory();

    private VersionRegistrarFactory() {
    }

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new VersionInfoRegistrar(
                container.setOf(LibraryVersionBase.class), InfoProvider.getInstance());
    }
}
