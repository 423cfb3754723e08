package com.torberel.wcm.app.xfbuilder.server.generator.xsldocs;

/*package*/ class CreateXSLDocument$1 {
}
