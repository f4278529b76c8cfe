package com.talvario.drivewell.app;

import com.talvario.sdk.CmtService;

/// the app's SDK service
public class DwService extends CmtService {
}
