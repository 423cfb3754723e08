package com.torberel.wcm.environmenttest.ext.awt;
