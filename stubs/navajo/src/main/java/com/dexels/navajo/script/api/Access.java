// Stand-in for the integration host's request context, as handed to an adapter's load.
package com.dexels.navajo.script.api;

import com.dexels.navajo.document.Navajo;

public interface Access {

    Navajo getInDoc();
}
