package com.torberel.wcm.app.xfbuilder.client.lookandfeel;
