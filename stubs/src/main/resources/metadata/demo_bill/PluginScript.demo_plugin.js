model.setValue("billno", "B-001");
