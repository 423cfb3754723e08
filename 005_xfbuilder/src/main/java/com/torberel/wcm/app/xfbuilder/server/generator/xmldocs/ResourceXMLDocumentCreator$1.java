package com.torberel.wcm.app.xfbuilder.server.generator.xmldocs;

/*package*/ class ResourceXMLDocumentCreator$1 {
}
